/*
 * Stand-in chat server: a small working replacement for the server that the app talks to, on
 * okhttp's MockWebServer. It serves the Action Cable socket (/cable) and the call-state REST call,
 * and takes commands on standard input to ring, accept, reject and end voice calls and to request
 * video lessons. Its user and its address (settings.installationUrl, on 127.0.0.1) come from the
 * signed-in state file that the app is given, as persist:Root holds it.
 *
 * Run: mvn -q test-compile exec:java@chat-server [-Dstate=stubs/signed-in-state.json]
 */
package stubs.server

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class ChatServer(state: JSONObject) {
  private val auth = JSONObject(state.getString("auth"))
  private val user = auth.getJSONObject("user")
  private val headers = auth.getJSONObject("headers")
  private val accountId = user.getLong("account_id")
  private val callPath = Regex("/api/v1/accounts/$accountId/custom_whatsapp_calls/([^/?]+)")
  private val calls = ConcurrentHashMap<String, String>()
  private val subscribers = CopyOnWriteArrayList<Pair<WebSocket, String>>()
  private val sockets = CopyOnWriteArrayList<WebSocket>()
  private val installationUrl: URI = URI(JSONObject(state.getString("settings")).getString("installationUrl"))

  private val server = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
    }
  }

  fun start() {
    server.start(InetAddress.getByName("127.0.0.1"), installationUrl.port)
    Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate({
      sockets.forEach { it.send(JSONObject().put("type", "ping").put("message", System.currentTimeMillis() / 1000).toString()) }
    }, 3, 3, TimeUnit.SECONDS)
    log("LISTENING http://127.0.0.1:${server.port}/ account_id=$accountId user_id=${user.getLong("id")}")
  }

  private fun handle(request: RecordedRequest): MockResponse {
    val path = request.path.orEmpty().substringBefore('?')
    if (path == "/cable" && request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
      log("CABLE_CONNECT protocol=${request.getHeader("Sec-WebSocket-Protocol")}")
      return MockResponse().setHeader("Sec-WebSocket-Protocol", "actioncable-v1-json").withWebSocketUpgrade(CableListener())
    }
    val callId = callPath.matchEntire(path)?.groupValues?.get(1)
    if (request.method != "GET" || callId == null) return MockResponse().setResponseCode(404)
    if (listOf("access-token", "uid", "client").any { request.getHeader(it) != headers.getString(it) }) {
      log("CALL_STATE call_id=$callId -> 401")
      return MockResponse().setResponseCode(401)
    }
    val status = calls[callId]
    log("CALL_STATE call_id=$callId -> ${status ?: "404"}")
    return if (status == null) MockResponse().setResponseCode(404)
    else MockResponse().setHeader("Content-Type", "application/json").setBody(JSONObject().put("status", status).toString())
  }

  private inner class CableListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      sockets.add(webSocket)
      webSocket.send("""{"type":"welcome"}""")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      val frame = JSONObject(text)
      val identifier = frame.optString("identifier")
      // An "unsubscribe" command matches no branch here, so the socket keeps receiving broadcasts
      // until it closes or fails, whereas Action Cable drops that subscription. A "message"
      // command is only logged by the name of its action; Action Cable would run that action on
      // the channel.
      when (frame.optString("command")) {
        "subscribe" -> {
          val channel = JSONObject(identifier)
          val own = channel.optString("channel") == "RoomChannel" &&
              channel.optString("pubsub_token") == user.getString("pubsub_token") &&
              channel.optLong("account_id") == accountId &&
              channel.optLong("user_id") == user.getLong("id")
          val type = if (own) "confirm_subscription" else "reject_subscription"
          if (own) subscribers.add(webSocket to identifier)
          webSocket.send(JSONObject().put("identifier", identifier).put("type", type).toString())
          log("SUBSCRIBE ${if (own) "CONFIRMED" else "REJECTED"} $identifier")
        }
        "message" -> log("MESSAGE ${JSONObject(frame.optString("data")).optString("action")} from $identifier")
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      webSocket.close(code, null)
      forget(webSocket, "closed code=$code reason=$reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket, "failed ${t.message}")
  }

  private fun forget(webSocket: WebSocket, why: String) {
    sockets.remove(webSocket)
    subscribers.removeAll { it.first === webSocket }
    log("CABLE_DISCONNECT $why")
  }

  /** Runs one command line of the person at the console. */
  fun command(line: String) {
    val words = line.trim().split(Regex("\\s+"))
    if (words[0].isEmpty()) return
    val id = words.getOrNull(1) ?: return log(USAGE)
    val caller = JSONObject().put("name", words.drop(3).joinToString(" ").ifBlank { "Caller" })
    when (words[0].lowercase()) {
      "ring" -> {
        calls[id] = "ringing"
        send("voice_call.incoming", JSONObject().put("call_id", id).put("conversation_id", words.getOrNull(2)).put("caller", caller))
      }
      "accept" -> setStatus(id, "accepted")
      "reject" -> setStatus(id, "rejected")
      "end" -> if (setStatus(id, "ended")) send("voice_call.ended", JSONObject().put("call_id", id))
      "lesson" ->
        send("video_lesson.requested", JSONObject().put("lesson_id", id).put("conversation_id", words.getOrNull(2)).put("caller", caller))
      else -> log(USAGE)
    }
  }

  private fun setStatus(id: String, status: String): Boolean {
    if (calls.replace(id, status) == null) {
      log("UNKNOWN_CALL $id")
      return false
    }
    log("CALL_STATUS call_id=$id status=$status")
    return true
  }

  private fun send(event: String, data: JSONObject) {
    data.put("account_id", accountId)
    val message = JSONObject().put("event", event).put("data", data)
    subscribers.forEach { (socket, identifier) ->
      socket.send(JSONObject().put("identifier", identifier).put("message", message).toString())
    }
    log("SENT $event to ${subscribers.size} subscriber(s) $data")
  }

  companion object {
    const val USAGE = "commands: ring <call id> <conversation id> <caller name> | accept <call id> | " +
        "reject <call id> | end <call id> | lesson <lesson id> <conversation id> <caller name>"

    fun log(message: String) = println("[chat-server] $message")

    @JvmStatic
    fun main(args: Array<String>) {
      val state = JSONObject(File(System.getProperty("state", "stubs/signed-in-state.json")).readText())
      val server = ChatServer(state)
      server.start()
      log(USAGE)
      generateSequence(::readLine).forEach(server::command)
      // Standard input has ended (a pipe, say): keep serving until the process is stopped.
      Thread.currentThread().join()
    }
  }
}
