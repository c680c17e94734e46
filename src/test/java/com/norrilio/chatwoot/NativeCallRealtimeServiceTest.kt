/*
 * Runs NativeCallRealtimeService against a MockWebServer WebSocket that speaks Action Cable JSON.
 * The service reads the signed-in state from AsyncStorage, connects to its webSocketUrl,
 * subscribes to RoomChannel and turns room messages into ring notifications. The tests cover which
 * subprotocol it accepts, the reconnect after a rejected subscription and the close on sign-out.
 * Each test enqueues the server's responses before startSignedIn, because the service connects
 * once it is started.
 */
package com.norrilio.chatwoot

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeCallRealtimeServiceTest {
  private val application = RuntimeEnvironment.getApplication()
  private val server = MockWebServer()
  /**
   * Every text frame the service sends, in order; tests poll it with a timeout.
   */
  private val frames = LinkedBlockingQueue<String>()
  /**
   * Released when the service starts the closing handshake.
   */
  private val closed = CountDownLatch(1)
  /**
   * Written on the socket's thread in onOpen and read on the test thread by send, hence volatile.
   */
  @Volatile private var serverSocket: WebSocket? = null
  private var service: ServiceController<NativeCallRealtimeService>? = null

  @After
  fun stop() {
    // Destroying the service stops its socket, and stopping the r1 monitor keeps a ring begun in
    // one test from polling in the next.
    service?.destroy()
    NativeVoiceRingMonitor.stopMonitoring("r1")
    server.shutdown()
  }

  /**
   * Answers the upgrade with the given Sec-WebSocket-Protocol and sends welcome on open; with
   * subscribeReply set, every client message gets a reply of that type, such as
   * confirm_subscription.
   */
  private fun cable(protocol: String, subscribeReply: String? = null) =
      MockResponse().setHeader("Sec-WebSocket-Protocol", protocol).withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
          serverSocket = webSocket
          webSocket.send("""{"type":"welcome"}""")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
          frames.add(text)
          subscribeReply?.let { webSocket.send("""{"type":"$it"}""") }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
          // Closing with the same code completes the close handshake.
          webSocket.close(code, null)
          closed.countDown()
        }
      })

  private fun startSignedIn() {
    persistRoot(application, signedInRoot(webSocketUrl = server.url("/cable").toString()))
    // create then startCommand follows the system's order: onCreate once, then onStartCommand with
    // start id 1.
    service = Robolectric.buildService(NativeCallRealtimeService::class.java).create().startCommand(0, 1)
  }

  /**
   * A room message is wrapped as identifier plus message, with event and data inside message.
   */
  private fun send(event: String, data: String) =
      serverSocket!!.send("""{"identifier":"room","message":{"event":"$event","data":$data}}""")

  @Test
  fun subscribesToRoomChannelAndRingsForItsOwnAccountOnly() {
    server.enqueue(cable("actioncable-v1-json"))
    startSignedIn()

    val subscribe = JSONObject(frames.poll(5, SECONDS)!!)
    assertEquals("subscribe", subscribe.getString("command"))
    val identifier = JSONObject(subscribe.getString("identifier"))
    // The identifier is JSON text of its own; token-11, account 7 and user 11 are signedInRoot's
    // defaults.
    assertEquals("RoomChannel token-11 7 11",
        listOf("channel", "pubsub_token", "account_id", "user_id").joinToString(" ") { identifier.getString(it) })

    // Account 8 is not the signed-in account 7, so r0 must not ring; r1 belongs to account 7 and
    // rings with the caller's name as its title.
    send("voice_call.incoming", """{"call_id":"r0","account_id":8}""")
    send("voice_call.incoming", """{"call_id":"r1","account_id":7,"caller":{"name":"Omar"}}""")
    send("video_lesson.requested", """{"callId":"r2"}""")

    // The lesson request carries its id as callId; ring tags are video-lesson- or whatsapp-call-
    // followed by the id.
    assertTrue(awaitOnMainLooper { activeNotification(application, "video-lesson-r2") != null })
    assertEquals("Omar", activeNotification(application, "whatsapp-call-r1")?.extras?.getString("android.title"))
    assertNull(activeNotification(application, "whatsapp-call-r0"))
  }

  @Test
  fun aServerWithAnotherSubprotocolGetsNoSubscribe() {
    // graphql-ws is not actioncable-v1-json, so the service must log WS_PROTOCOL_REJECTED and send
    // no subscribe.
    server.enqueue(cable("graphql-ws"))
    startSignedIn()

    assertTrue(awaitOnMainLooper {
      ShadowLog.getLogsForTag("NativeCallRealtime").any { it.msg.startsWith("WS_PROTOCOL_REJECTED") }
    })
    // No frame may arrive within 300 ms after the rejection.
    assertNull(frames.poll(300, MILLISECONDS))
  }

  @Test
  fun aRejectedSubscriptionReconnectsOnceAndKeepsTheNewSocket() {
    // The first connection rejects the subscription; three confirming connections are queued, more
    // than a single reconnect uses.
    server.enqueue(cable("actioncable-v1-json", subscribeReply = "reject_subscription"))
    repeat(3) { server.enqueue(cable("actioncable-v1-json", subscribeReply = "confirm_subscription")) }
    startSignedIn()

    assertTrue(awaitOnMainLooper {
      ShadowLog.getLogsForTag("NativeCallRealtime").any { it.msg.startsWith("WS_SUBSCRIBED") }
    })
    // Watches for 3 s that no third request comes: the rejection costs one reconnect, and the
    // confirmed second socket is kept.
    assertFalse(awaitOnMainLooper(3000) { server.requestCount > 2 })
  }

  @Test
  fun signingOutClosesTheSocket() {
    server.enqueue(cable("actioncable-v1-json"))
    startSignedIn()
    assertNotNull(frames.poll(5, SECONDS))

    // Deleting persist:Root signs out; the next start command makes the service read the state
    // again and close its socket.
    persistRoot(application, null)
    service!!.startCommand(0, 2)
    assertTrue(closed.await(5, SECONDS))
  }
}
