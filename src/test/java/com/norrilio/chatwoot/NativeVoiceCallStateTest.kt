/*
 * Checks NativeVoiceCallState.getCallState, which asks the signed-in installation for a call's
 * status over HTTP and maps the answer to a CallState. It also checks the store of ended calls
 * that isRecentlyEnded reads. Ended or gone calls are kept in shared preferences, so the server is
 * not asked about them again. A missing credential or a body that is not JSON gives UNKNOWN, and a
 * kept end expires after seven days.
 */
package com.norrilio.chatwoot

import android.content.Context
import com.norrilio.chatwoot.NativeVoiceCallState.CallState
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NativeVoiceCallStateTest {
  private val application = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()

  @After
  fun stopServer() = server.shutdown()

  /**
   * A JSON body holding only the status field.
   */
  private fun status(value: String) = MockResponse().setBody("""{"status":"$value"}""")

  @Test
  fun asksTheCallWithTheSignedInHeadersAndReadsItsStatus() {
    persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()))
    // Served one per request, in order, for calls c1 to c4.
    listOf("ringing", "accepted", "missed", "Rejected").forEach { server.enqueue(status(it)) }

    assertEquals(CallState.RINGING, NativeVoiceCallState.getCallState(application, "c1"))
    val request = server.takeRequest()
    // Account 7 comes from signedInRoot, and c1 is the call that was asked about.
    assertEquals("GET /api/v1/accounts/7/custom_whatsapp_calls/c1", "${request.method} ${request.path}")
    // The three auth headers from the signed-in state are sent as they are.
    assertEquals(listOf("access-11", "agent@test", "client-11"), listOf("access-token", "uid", "client").map { request.getHeader(it) })

    // accepted and missed both read as not ringing, while Rejected, with a capital letter, still
    // gives ENDED and is remembered.
    assertEquals(CallState.NOT_RINGING, NativeVoiceCallState.getCallState(application, "c2"))
    assertEquals(CallState.NOT_RINGING, NativeVoiceCallState.getCallState(application, "c3"))
    assertEquals(CallState.ENDED, NativeVoiceCallState.getCallState(application, "c4"))
    assertEquals(true, NativeVoiceCallState.isRecentlyEnded(application, "c4"))
  }

  @Test
  fun goneCallsAreEndedAndRememberedSoTheServerIsNotAskedAgain() {
    persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()))
    server.enqueue(MockResponse().setResponseCode(404))
    server.enqueue(MockResponse().setResponseCode(410))

    assertEquals(CallState.ENDED, NativeVoiceCallState.getCallState(application, "g1"))
    assertEquals(CallState.ENDED, NativeVoiceCallState.getCallState(application, "g2"))
    assertEquals(CallState.ENDED, NativeVoiceCallState.getCallState(application, "g1"))
    // 404 and 410 both end the call, and the second ask for g1 is answered from the store: two
    // requests for three asks.
    assertEquals(2, server.requestCount)
  }

  @Test
  fun missingCredentialsAndABodyThatIsNotJsonAreUnknown() {
    // Emptying the access token leaves no usable credential, so no request is made at all.
    persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()).replace("access-11", ""))
    assertEquals(CallState.UNKNOWN, NativeVoiceCallState.getCallState(application, "u1"))
    assertEquals(0, server.requestCount)

    persistRoot(application, signedInRoot(installationUrl = server.url("/").toString()))
    // An HTML body has no status that can be parsed.
    server.enqueue(MockResponse().setBody("<html>busy</html>"))
    assertEquals(CallState.UNKNOWN, NativeVoiceCallState.getCallState(application, "u1"))
  }

  @Test
  fun anEndRememberedMoreThanSevenDaysAgoIsDropped() {
    // The same preference file and ended: key prefix that the state class writes.
    val prefs = application.getSharedPreferences("ourbook-ended-voice-calls-v1", Context.MODE_PRIVATE)
    // Eight days back in milliseconds, one day past the seven-day limit.
    prefs.edit().putLong("ended:old", System.currentTimeMillis() - 8 * 24 * 60 * 60 * 1000L).commit()

    assertFalse(NativeVoiceCallState.isRecentlyEnded(application, "old"))
    // An expired entry is removed as well as ignored.
    assertFalse(prefs.contains("ended:old"))
  }
}
