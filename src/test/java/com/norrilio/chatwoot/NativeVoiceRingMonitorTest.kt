/*
 * Checks NativeVoiceRingMonitor, which VideoLessonFastRingReceiver starts for each incoming voice
 * call it rings for. While the ring shows, the monitor asks the server for the call's status. An
 * ended call clears the ring and stops the monitor. An accepted call stops it but leaves the ring.
 * A failed ask keeps ringing and monitoring, and a ring the user removed stops the monitor with no
 * ask.
 */
package com.norrilio.chatwoot

import android.content.Intent
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeVoiceRingMonitorTest {
  private val application = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  /**
   * Call ids in the order the server was asked, filled on the server's thread.
   */
  private val asked = java.util.concurrent.ConcurrentLinkedQueue<String>()

  @After
  fun stop() {
    // m-unknown is still being monitored when the test ends, so it is stopped here to keep it from
    // polling into later tests.
    NativeVoiceRingMonitor.stopMonitoring("m-unknown")
    server.shutdown()
  }

  /**
   * The monitor logs MONITOR_STOP with the call id each time it stops one.
   */
  private fun stopped(callId: String) =
      ShadowLog.getLogsForTag("NativeVoiceRingMonitor").any { it.msg == "MONITOR_STOP call_id=$callId" }

  @Test
  fun whileTheRingShowsEndedClearsItNotRingingStopsAndUnknownKeepsRinging() {
    server.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse {
        // The call id is the last path segment of the status request.
        val callId = request.path!!.substringAfterLast('/')
        asked.add(callId)
        return when (callId) {
          "m-ended" -> MockResponse().setBody("""{"status":"ended"}""")
          "m-accepted" -> MockResponse().setBody("""{"status":"accepted"}""")
          else -> MockResponse().setResponseCode(500)
        }
      }
    }
    persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()))
    for (callId in listOf("m-ended", "m-accepted", "m-unknown", "m-gone")) {
      // The extras of an incoming voice call in the form the receiver reads them.
      val intent = Intent().putExtra("type", "voice_call.incoming").putExtra("call_id", callId).putExtra("native_realtime", "1")
      VideoLessonFastRingReceiver().onReceive(application, intent)
    }
    // The user swipes this ring away before the first check.
    notificationManager(application).cancel(null, "whatsapp-call-m-gone".hashCode())

    // Waits up to 9 s for the three calls that should stop to log their stop.
    assertTrue(awaitOnMainLooper(9000) { listOf("m-ended", "m-accepted", "m-gone").all(::stopped) })
    assertNull(activeNotification(application, "whatsapp-call-m-ended"))
    assertNotNull(activeNotification(application, "whatsapp-call-m-accepted"))
    assertNotNull(activeNotification(application, "whatsapp-call-m-unknown"))
    assertFalse(stopped("m-unknown"))
    // m-gone never reaches the server, because its ring was gone before the first check.
    assertEquals(setOf("m-ended", "m-accepted", "m-unknown"), asked.toSet())
  }
}
