/*
 * Runs the app under Robolectric, its host here, against the chat server that the signed-in state
 * names. It signs in by writing the state file (-Dstate, default stubs/signed-in-state.json) into
 * AsyncStorage under persist:Root, opens the launcher activity from the manifest, starts each
 * service that the app asks to start, and keeps the main looper running for -Dseconds (default
 * 60), printing the app's log and each notification as it is posted or cleared.
 * Not a test, so the test command leaves it out: mvn -q surefire:test -Dtest=AppRun -Dseconds=120
 */
package com.norrilio.chatwoot

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppRun {
  @Test
  fun run() {
    // What the app logged while it was created, then the rest as it comes.
    ShadowLog.getLogs().forEach { println("${"??VDIWEA"[it.type]}/${it.tag}: ${it.msg}") }
    ShadowLog.stream = System.out
    val application = RuntimeEnvironment.getApplication()
    persistRoot(application, File(System.getProperty("state", "stubs/signed-in-state.json")).readText())
    val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()

    val services = HashMap<String, ServiceController<out Service>>()
    var startId = 0
    var shown = emptyMap<Int, String>()
    val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "60").toLong()
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      // The host's part: start each service that the app asked to start.
      generateSequence { shadowOf(application).nextStartedService }.forEach { intent ->
        val name = intent.component!!.className
        val service = services.getOrPut(name) {
          Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
        }
        service.get().onStartCommand(intent, 0, ++startId)
      }
      val now = notificationManager(application).activeNotifications.associate { it.id to describe(it.notification) }
      (now - shown.keys).forEach { (id, text) -> println("NOTIFICATION_POSTED id=$id $text") }
      (shown - now.keys).forEach { (id, text) -> println("NOTIFICATION_CLEARED id=$id $text") }
      shown = now
      Thread.sleep(100)
    }
    services.values.forEach { it.destroy() }
  }

  private fun describe(notification: Notification) =
      "channel=${notification.channelId} title=${notification.extras.getCharSequence(Notification.EXTRA_TITLE)} " +
          "text=${notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
}
