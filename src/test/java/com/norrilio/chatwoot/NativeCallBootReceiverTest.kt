/*
 * Checks that NativeCallBootReceiver starts NativeCallRealtimeService for boot completed, user
 * unlocked and package replaced, tagging each start with boot: followed by the action, and that it
 * starts nothing for other actions.
 */
package com.norrilio.chatwoot

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeCallBootReceiverTest {
  private val application = RuntimeEnvironment.getApplication()

  @Test
  fun bootUnlockAndUpdateStartTheServiceWithTheirReason() {
    // Drops the start made by application creation, so the first start read back is the
    // receiver's.
    shadowOf(application).clearStartedServices()
    for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_USER_UNLOCKED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
      // Sent as a broadcast, so the receiver has to be registered for the action; idling the main
      // looper delivers it.
      application.sendBroadcast(Intent(action))
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowOf(application).nextStartedService
      assertEquals(NativeCallRealtimeService::class.java.name, started.component?.className)
      assertEquals("boot:$action", started.getStringExtra("start_reason"))
    }
  }

  @Test
  fun anotherActionStartsNothing() {
    shadowOf(application).clearStartedServices()
    // Called directly, because a broadcast with an action the receiver does not declare would
    // never reach it.
    NativeCallBootReceiver().onReceive(application, Intent(Intent.ACTION_SCREEN_ON))
    assertNull(shadowOf(application).nextStartedService)
  }
}
