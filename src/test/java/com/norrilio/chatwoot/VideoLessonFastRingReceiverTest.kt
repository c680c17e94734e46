/*
 * Broadcasts push intents with the c2dm RECEIVE action, which VideoLessonFastRingReceiver turns
 * into rings. A voice call rings only after the server says it is ringing, and it is then
 * monitored until a voice_call.ended push clears it. A call the server reports as ended is
 * remembered and not asked about again. A video lesson request rings with no server call, on a
 * channel that exists.
 */
package com.norrilio.chatwoot

import android.content.Intent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VideoLessonFastRingReceiverTest {
  private val application = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()

  /**
   * Signed in before each test, so the receiver has an installation URL and credentials for the
   * status ask.
   */
  @Before
  fun signIn() = persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()))

  @After
  fun stop() {
    // Stops the p1 monitor in case a test left it running.
    NativeVoiceRingMonitor.stopMonitoring("p1")
    server.shutdown()
  }

  private fun push(vararg extras: Pair<String, String>) {
    // The action Firebase messages are delivered with; the extras carry the message data.
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
    extras.forEach { (key, value) -> intent.putExtra(key, value) }
    application.sendBroadcast(intent)
  }

  @Test
  fun aRingingCallRingsAndIsMonitoredUntilItsEndIsPushed() {
    // The status answer for the first ask about p1.
    server.enqueue(MockResponse().setBody("""{"status":"ringing"}"""))
    push("type" to "voice_call.incoming", "call_id" to "p1", "caller_name" to "Sara")

    assertTrue(awaitOnMainLooper { activeNotification(application, "whatsapp-call-p1") != null })
    val ring = activeNotification(application, "whatsapp-call-p1")!!
    // Voice calls ring on the versioned voice call channel and are titled with caller_name.
    assertEquals("whatsapp-voice-calls-v2", ring.channelId)
    assertEquals("Sara", ring.extras.getString("android.title"))
    assertTrue(ShadowLog.getLogsForTag("NativeVoiceRingMonitor").any { it.msg == "MONITOR_START call_id=p1" })
    // The same push also reached the Firebase messaging receiver, which logs under its own tag.
    assertTrue(ShadowLog.getLogsForTag("RNFirebaseMsgReceiver").isNotEmpty())

    // The end push names its fields event and callId, not type and call_id.
    push("event" to "voice_call.ended", "callId" to "p1")
    assertTrue(awaitOnMainLooper { activeNotification(application, "whatsapp-call-p1") == null })
    assertTrue(ShadowLog.getLogsForTag("NativeVoiceRingMonitor").any { it.msg == "MONITOR_STOP call_id=p1" })
  }

  @Test
  fun aCallTheServerCallsEndedDoesNotRingAndIsNotAskedAboutTwice() {
    server.enqueue(MockResponse().setBody("""{"status":"ended"}"""))
    push("type" to "voice_call.incoming", "call_id" to "p2")
    // The ended answer is stored, so isRecentlyEnded becomes true once the receiver has handled
    // the push.
    assertTrue(awaitOnMainLooper { NativeVoiceCallState.isRecentlyEnded(application, "p2") })

    push("type" to "voice_call.incoming", "call_id" to "p2")
    // Only runs the looper for 200 ms so the second push gets handled.
    awaitOnMainLooper(200) { false }
    // The second push for p2 is answered from the ended store: still one request and no ring.
    assertEquals(1, server.requestCount)
    assertNull(activeNotification(application, "whatsapp-call-p2"))
  }

  @Test
  fun aVideoLessonRequestRingsOnACreatedChannel() {
    push("type" to "video_lesson.requested", "lesson_id" to "L5", "conversation_id" to "9")

    assertTrue(awaitOnMainLooper { activeNotification(application, "video-lesson-L5") != null })
    val ring = activeNotification(application, "video-lesson-L5")!!
    assertNotNull(notificationManager(application).getNotificationChannel(ring.channelId))
    // A video lesson request rings without asking the server anything.
    assertEquals(0, server.requestCount)
  }
}
