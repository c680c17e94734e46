/*
 * Drives MainActivity under Robolectric. Creating it must turn the WebRTC media projection option
 * on and load the "main" component with the app's own package. A back press must leave the
 * activity running when the SDK reads as API 30 and finish it on the runner's own level.
 */
package com.norrilio.chatwoot

import android.os.Build
import com.oney.WebRTCModule.WebRTCModuleOptions
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun createSwitchesMediaProjectionOnAndLoadsMain() {
    // Set false first, so a true value afterwards can only come from creating the activity.
    WebRTCModuleOptions.getInstance().enableMediaProjectionService = false
    Robolectric.buildActivity(MainActivity::class.java).setup()

    assertTrue(WebRTCModuleOptions.getInstance().enableMediaProjectionService)
    val loads = ShadowLog.getLogsForTag("ReactNative").map { it.msg }
    // The activity delegate logs LOAD_APP with the component and the class names of the packages;
    // the whole log list is the failure message.
    assertTrue(loads.toString(), loads.any { it.startsWith("LOAD_APP component=main ") && "app.AppReactPackage" in it })
  }

  @Test
  fun backMovesTheTaskToTheBackOnApi30AndFinishesOnNewer() {
    val sdk = Build.VERSION.SDK_INT
    try {
      // SDK_INT is a static field, so it is set by reflection and put back in finally; without
      // that, later tests in the same run would see API 30.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
      val old = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      old.onBackPressed()
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // Built after the restore, so this activity sees the runner's own SDK level.
    val current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    current.onBackPressed()
    assertTrue(current.isFinishing)
  }
}
