/*
 * Runs a foreground service that keeps one Action Cable WebSocket open for the signed-in user and
 * turns incoming call and lesson events into intents for VideoLessonFastRingReceiver. A
 * single-thread scheduler rereads the persisted AsyncStorage auth state every 10 seconds and sends
 * a presence message every 20 seconds. A changed config forces a fresh connection, while a missing
 * socket gets a non-forced one. The socket field, guarded by lock, holds the one live connection,
 * and listener callbacks compare against it so events from replaced sockets are dropped. Closes,
 * failures, rejections and network changes feed scheduleReconnect, whose delay doubles from one
 * second up to 30 seconds.
 */
package com.norrilio.chatwoot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier

import org.json.JSONObject

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlin.math.min

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import y1.v_2

import androidx.core.app.NotificationCompat

class NativeCallRealtimeService : Service() {
    /**
     * Holds everything a connection depends on. Because it is a data class, equality compares all
     * four fields, which refreshConfig and the listener use to detect a changed user or a stale
     * socket.
     */
    private data class RealtimeConfig(
        val pubSubToken: String,
        val accountId: Long,
        val userId: Long,
        val webSocketUrl: String,
    )

    companion object launcher {
        /**
         * Both the channel that ensureNotificationChannel creates and the foreground notification
         * must use this same id.
         */
        private const val ACTIVE_CALL_PROTECTION_CHANNEL_ID = "ourbook-call-realtime-service-v1"

        /**
         * On Android O and later the start must be a foreground start, which onCreate satisfies by
         * calling startForeground. Any exception from the start request is logged and swallowed,
         * so callers never see it.
         */
        fun start(context: Context, reason: String) {
            runCatching {
                val intent = Intent(context, NativeCallRealtimeService::class.java).apply {
                    putExtra("start_reason", reason)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                Log.i("NativeCallRealtime", "SERVICE_START_REQUESTED reason=$reason")
            }.onFailure { error ->
                Log.e("NativeCallRealtime", "SERVICE_START_FAILED reason=$reason", error)
            }
        }
    }

    /**
     * Guards socket, so checking, replacing and clearing the current connection happen as one step
     * across the scheduler thread and OkHttp's callback threads.
     */
    private val lock = Any()
    /**
     * One thread runs the config refresh, presence and reconnect tasks in turn, so these never
     * overlap each other. Socket callbacks run on other threads.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * A ping interval of zero turns off OkHttp's own WebSocket pings, so the only regular outgoing
     * traffic is the presence message.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Null means no signed-in user. In that case scheduleReconnect and reconnectNow do nothing.
     */
    @Volatile
    private var config: RealtimeConfig? = null

    @Volatile
    private var socket: WebSocket? = null

    @Volatile
    private var destroyed = false

    /**
     * Holds the identifier JSON from the last subscribe command, which sendPresence must reuse
     * exactly. It is blank until a subscribe has been sent.
     */
    @Volatile
    private var subscriptionIdentifier = ""

    /**
     * This is the backoff for reconnects that have no explicit delay: 1000, 2000, 4000 ms and so
     * on, capped at 30000. It is reset to 1000 on a config change and on a good open.
     */
    @Volatile
    private var reconnectDelayMs = 1000L

    private var connectivityManager: ConnectivityManager? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.i("NativeCallRealtime", "NETWORK_AVAILABLE")
            // A new default network gets a quick 250 ms reconnect that does not advance the
            // backoff. reconnectNow forces a new socket even if one is held.
            scheduleReconnect(reason = "network_available", delayMs = 250L)
        }

        override fun onLost(network: Network) {
            Log.w("NativeCallRealtime", "NETWORK_LOST")
            // The socket is cleared inside the lock, so the onFailure from this cancel finds it no
            // longer current and schedules nothing. onAvailable or the 10-second refresh
            // reconnects later.
            synchronized(lock) {
                socket?.cancel()
                socket = null
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        destroyed = false
        ensureNotificationChannel()
        // This runs right after a startForegroundService request, and the channel must exist
        // before the notification is posted.
        startForegroundNotification()
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        }.onFailure { error ->
            Log.w("NativeCallRealtime", "NETWORK_CALLBACK_REGISTER_FAILED", error)
        }
        // An initial delay of 0 makes the first config read, and so the first connect, run as soon
        // as the service is created.
        scheduler.scheduleWithFixedDelay(
            {
                refreshConfigSafely()
            },
            0,
            10,
            TimeUnit.SECONDS,
        )
        // Fixed delay means a slow run pushes the next one back instead of letting runs queue up.
        scheduler.scheduleWithFixedDelay(
            {
                sendPresenceSafely()
            },
            20,
            20,
            TimeUnit.SECONDS,
        )
        Log.i("NativeCallRealtime", "SERVICE_CREATED")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val reason = intent?.getStringExtra("start_reason").orEmpty()
        Log.i("NativeCallRealtime", "SERVICE_ON_START reason=$reason start_id=$startId")
        // Each start request adds one config read on the scheduler thread. With START_STICKY the
        // system may recreate the service with a null intent, which gives an empty reason.
        scheduler.execute { refreshConfigOnStart() }
        return START_STICKY
    }

    override fun onDestroy() {
        // This is set first so that tasks and callbacks still running see it and stop connecting
        // or rescheduling.
        destroyed = true
        runCatching {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        }
        synchronized(lock) {
            socket?.close(1000, "service destroyed")
            socket = null
        }
        // shutdownNow drops pending reconnects and the periodic tasks. Later schedule calls throw,
        // which scheduleReconnect catches.
        scheduler.shutdownNow()
        runCatching {
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        }
        Log.w("NativeCallRealtime", "SERVICE_DESTROYED")
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creation is skipped when the channel already exists, so repeated service starts only
        // create it once.
        if (manager.getNotificationChannel(ACTIVE_CALL_PROTECTION_CHANNEL_ID) != null) return
        NotificationChannel(
            ACTIVE_CALL_PROTECTION_CHANNEL_ID,
            "Call connection",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps incoming call delivery reliable"
            setSound(null, null)
            enableVibration(false)
            // Low importance, no sound or vibration, and secret lock-screen visibility keep the
            // ongoing notification quiet.
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }.also(manager::createNotificationChannel)
    }

    private fun startForegroundNotification() {
        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        val contentIntent = PendingIntent.getActivity(
            this,
            904931,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, ACTIVE_CALL_PROTECTION_CHANNEL_ID)
            .setSmallIcon(y1.t_2.a)
            .setContentTitle(getString(v_2.a))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(Notification.PRIORITY_LOW)
            .setVisibility(Notification.VISIBILITY_SECRET)
            .setShowWhen(false)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .build()
        // From Android 14 the foreground service type must be passed at start and must match a
        // type declared in the manifest for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                904931,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
            )
        } else {
            startForeground(904931, notification)
        }
    }

    private fun refreshConfigSafely() {
        runCatching { refreshConfig() }
            .onFailure { error -> Log.e("NativeCallRealtime", "CONFIG_REFRESH_FAILED", error) }
    }

    /**
     * This matches refreshConfigSafely but uses its own log tag, so start-triggered failures can
     * be told apart from periodic ones.
     */
    private fun refreshConfigOnStart() {
        runCatching { refreshConfig() }
            .onFailure { error -> Log.e("NativeCallRealtime", "START_REFRESH_FAILED", error) }
    }

    private fun sendPresenceSafely() {
        runCatching { sendPresence() }
            .onFailure { error -> Log.w("NativeCallRealtime", "PRESENCE_SEND_FAILED", error) }
    }

    /**
     * Compares the stored config with the held one, which leads to one of three outcomes. No user
     * closes the socket, a changed user, token or URL forces a new connection, and an unchanged
     * config reconnects only when no socket is held.
     */
    private fun refreshConfig() {
        if (destroyed) return
        val next = readPersistedConfig()
        if (next == null) {
            if (config != null) {
                Log.i("NativeCallRealtime", "AUTH_REMOVED_DISCONNECTING")
            }
            // Clearing config also cancels the effect of any reconnect already queued, because
            // reconnectNow rechecks it.
            config = null
            subscriptionIdentifier = ""
            synchronized(lock) {
                socket?.close(1000, "no authenticated user")
                socket = null
            }
            return
        }

        if (next != config) {
            Log.i(
                "NativeCallRealtime",
                "CONFIG_CHANGED account_id=${next.accountId} user_id=${next.userId}",
            )
            config = next
            // A new identity starts its backoff from one second again.
            reconnectDelayMs = 1000L
            connect(reason = "config_changed", force = true)
            return
        }

        // This catches cases where socket was cleared without a reconnect, such as a lost network.
        // It runs every 10 seconds.
        if (socket == null) {
            connect(reason = "socket_missing", force = false)
        }
    }

    // Reads the signed-in user from the app's persisted AsyncStorage state.
    private fun readPersistedConfig(): RealtimeConfig? {
        return runCatching {
            val databaseHelper = ReactDatabaseSupplier.getInstance(applicationContext)
            // Queries AsyncStorage's SQLite table for the row keyed persist:Root, limited to one
            // row. No row means no config.
            databaseHelper.get().query(
                "catalystLocalStorage",
                arrayOf("value"),
                "key = ?",
                arrayOf("persist:Root"),
                null,
                null,
                null,
                "1",
            ).use { cursor ->
                if (!cursor.moveToFirst()) return@runCatching null
                val rootJson = cursor.getString(0)
                val root = JSONObject(rootJson)
                // The auth, user and settings entries may be nested objects or JSON strings, and
                // parseJsonObject accepts both.
                val auth = root.parseJsonObject(root.opt("auth")) ?: return@runCatching null
                val user = auth.parseJsonObject(auth.opt("user")) ?: return@runCatching null
                val pubSubToken = user.optString("pubsub_token").trim()
                val accountId = user.opt("account_id").parseLongValue()
                val userId = user.opt("id").parseLongValue()
                // A blank token, or an id that is not positive or cannot be parsed, yields null,
                // which refreshConfig treats as signed out. For example, account_id "12" becomes
                // 12, while "abc" becomes 0 and is rejected.
                if (pubSubToken.isBlank() || accountId <= 0 || userId <= 0) {
                    null
                } else {
                    val settings = root.parseJsonObject(root.opt("settings"))
                    // Falls back to the built-in cable URL when settings is missing or its
                    // webSocketUrl is blank.
                    val webSocketUrl = firstNonBlank(
                        settings?.optString("webSocketUrl"),
                        "wss://realtime.example/cable",
                    )
                    RealtimeConfig(
                        pubSubToken = pubSubToken,
                        accountId = accountId,
                        userId = userId,
                        webSocketUrl = webSocketUrl,
                    )
                }
            }
        }.recoverCatching { error ->
            Log.w(
                "NativeCallRealtime",
                "PERSISTED_CONFIG_READ_FAILED ${error.javaClass.simpleName}: ${error.message}",
            )
            // Any read or parse exception is logged and turned into null, so a corrupt store
            // behaves like a signed-out user and closes the socket.
            null
        }.getOrNull()
    }

    /**
     * Without force, nothing happens if a socket is already held. With force, the held socket is
     * cancelled first.
     */
    private fun connect(reason: String, force: Boolean) {
        if (destroyed) return
        val currentConfig = config ?: return
        synchronized(lock) {
            if (socket != null && !force) return
            if (force) {
                // socket is cleared under the lock before the cancel's callbacks can run, so they
                // see a stale socket and the old connection schedules no further reconnect.
                socket?.cancel()
                socket = null
            }

            val request = Request.Builder()
                .url(currentConfig.webSocketUrl)
                .addHeader("Sec-WebSocket-Protocol", "actioncable-v1-json")
                .build()

            Log.i(
                "NativeCallRealtime",
                "WS_CONNECTING reason=$reason account_id=${currentConfig.accountId} user_id=${currentConfig.userId}",
            )

            // onOpen takes the same lock, so it cannot check socket before this assignment is
            // made.
            socket = httpClient.newWebSocket(request, createSocketListener(currentConfig))
        }
    }

    /**
     * The listener is bound to the config it connected with, and each callback checks that its
     * socket is still current.
     */
    private fun createSocketListener(realtimeConfig: RealtimeConfig) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(lock) {
                // A socket that was replaced, or whose config changed while it was opening, is
                // closed quietly. onClosed then finds it not current and does not reconnect.
                if (socket !== webSocket || config != realtimeConfig) {
                    webSocket.close(1000, "stale socket")
                    return
                }
            }

            val negotiatedProtocol = response.header("Sec-WebSocket-Protocol").orEmpty().trim()
            if (negotiatedProtocol != "actioncable-v1-json") {
                Log.e(
                    "NativeCallRealtime",
                    "WS_PROTOCOL_REJECTED negotiated=$negotiatedProtocol expected=actioncable-v1-json",
                )
                synchronized(lock) {
                    if (socket === webSocket) socket = null
                }
                webSocket.cancel()
                // No explicit delay is passed, so this retry uses and doubles the backoff.
                scheduleReconnect(reason = "actioncable_protocol_rejected")
                return
            }

            // A successful open resets the backoff, so the next drop retries after one second.
            reconnectDelayMs = 1000L
            Log.i(
                "NativeCallRealtime",
                "WS_OPEN protocol=$negotiatedProtocol account_id=${realtimeConfig.accountId} user_id=${realtimeConfig.userId}",
            )
            subscribe(webSocket, realtimeConfig)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Messages from a stale socket or an outdated config are dropped.
            if (socket !== webSocket || config != realtimeConfig) return
            handleRawMessage(text, realtimeConfig)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the server's close so the closing handshake completes and onClosed follows.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // Only the current socket reconnects. A replaced or cancelled one was already
            // handled by whoever dropped it.
            val current = synchronized(lock) {
                (socket === webSocket).also { if (it) socket = null }
            }
            Log.w("NativeCallRealtime", "WS_CLOSED code=$code reason=$reason")
            if (current) scheduleReconnect(reason = "websocket_closed")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val current = synchronized(lock) {
                (socket === webSocket).also { if (it) socket = null }
            }
            Log.w(
                "NativeCallRealtime",
                "WS_FAILURE ${t.javaClass.simpleName}: ${t.message}",
            )
            if (current) scheduleReconnect(reason = "websocket_failure")
        }
    }

    private fun subscribe(socket: WebSocket, realtimeConfig: RealtimeConfig) {
        // As Action Cable expects, the identifier is a JSON string nested inside the JSON command.
        // It is kept so that presence messages target the same subscription.
        val identifier = JSONObject()
            .put("channel", "RoomChannel")
            .put("pubsub_token", realtimeConfig.pubSubToken)
            .put("account_id", realtimeConfig.accountId)
            .put("user_id", realtimeConfig.userId)
            .toString()
        subscriptionIdentifier = identifier
        val payload = JSONObject()
            .put("command", "subscribe")
            .put("identifier", identifier)
            .toString()
        // send only queues the frame. The server's answer arrives later as confirm_subscription or
        // reject_subscription.
        val sent = socket.send(payload)
        Log.i(
            "NativeCallRealtime",
            "WS_SUBSCRIBE_SENT success=$sent account_id=${realtimeConfig.accountId}",
        )
    }

    private fun sendPresence() {
        val activeSocket = socket ?: return
        val identifier = subscriptionIdentifier
        // Nothing is sent until a socket exists and a subscribe has been sent on some socket.
        if (identifier.isBlank()) return
        val data = JSONObject().put("action", "update_presence").toString()
        val payload = JSONObject()
            .put("command", "message")
            .put("identifier", identifier)
            .put("data", data)
            .toString()
        val sent = activeSocket.send(payload)
        // A false return means OkHttp will not send, for example because the socket is closing or
        // has failed. The socket is then dropped and a backoff reconnect is scheduled.
        if (!sent) {
            Log.w("NativeCallRealtime", "PRESENCE_SEND_RETURNED_FALSE")
            synchronized(lock) {
                if (socket === activeSocket) socket = null
            }
            activeSocket.cancel()
            scheduleReconnect(reason = "presence_send_failed")
        }
    }

    private fun handleRawMessage(raw: String, realtimeConfig: RealtimeConfig) {
        runCatching {
            val root = JSONObject(raw)
            // A return inside runCatching leaves handleRawMessage itself, because runCatching is
            // inline.
            when (root.optString("type")) {
                "welcome", "ping" -> return
                "confirm_subscription" -> {
                    Log.i("NativeCallRealtime", "WS_SUBSCRIBED account_id=${realtimeConfig.accountId}")
                    return
                }
                "reject_subscription" -> {
                    Log.e(
                        "NativeCallRealtime",
                        "WS_SUBSCRIPTION_REJECTED account_id=${realtimeConfig.accountId}",
                    )
                    // A rejection cancels whichever socket is current and retries with backoff.
                    synchronized(lock) {
                        socket?.cancel()
                        socket = null
                    }
                    scheduleReconnect(reason = "subscription_rejected")
                    return
                }
            }

            // Frames without a message object, such as unknown control types, end here.
            val message = root.parseJsonObject(root.opt("message")) ?: return
            val event = message.optString("event").trim()
            if (
                event != "voice_call.incoming" &&
                event != "voice_call.ended" &&
                event != "video_lesson.requested"
            ) {
                return
            }
            val data = message.parseJsonObject(message.opt("data")) ?: JSONObject()

            if (event == "video_lesson.requested") {
                // Lesson events may carry their id under any of four keys. The first non-blank one
                // fills lesson_id and call_id when those are blank, so {lessonId: "L7"} gains
                // lesson_id=L7 and call_id=L7.
                val lessonId = listOf(
                    data.optString("lesson_id"),
                    data.optString("lessonId"),
                    data.optString("call_id"),
                    data.optString("callId"),
                ).firstOrNull { it.isNotBlank() }.orEmpty().trim()
                if (lessonId.isBlank()) {
                    Log.w("NativeCallRealtime", "VIDEO_REALTIME_IGNORED reason=lesson_id_missing")
                    return
                }
                if (data.optString("lesson_id").isBlank()) {
                    data.put("lesson_id", lessonId)
                }
                if (data.optString("call_id").isBlank()) {
                    data.put("call_id", lessonId)
                }
                Log.i("NativeCallRealtime", "VIDEO_REALTIME_ID_NORMALIZED lesson_id=$lessonId")
            }

            val accountId = data.opt("account_id").parseLongValue()
            // An account_id that is missing or cannot be parsed gives 0 and is let through. Only a
            // positive id for another account is dropped.
            if (accountId > 0 && accountId != realtimeConfig.accountId) {
                Log.w(
                    "NativeCallRealtime",
                    "VOICE_EVENT_WRONG_ACCOUNT event=$event account_id=$accountId expected=${realtimeConfig.accountId}",
                )
                return
            }

            val callId = firstNonBlank(data.optString("call_id"), data.optString("callId"))
            if (callId.isBlank()) {
                Log.w("NativeCallRealtime", "VOICE_EVENT_NO_CALL_ID event=$event")
                return
            }

            dispatchEvent(event, data, callId)
        }.onFailure { error ->
            Log.e("NativeCallRealtime", "ACTION_CABLE_MESSAGE_PARSE_FAILED", error)
        }
    }

    private fun dispatchEvent(event: String, data: JSONObject, callId: String) {
        // Data entries are copied after these fixed extras, so a data key such as type or call_id
        // overwrites the fixed value.
        val intent = Intent().apply {
            putExtra("type", event)
            putExtra("event", event)
            putExtra("call_id", callId)
            putExtra("native_realtime", "1")
            putExtra("server_sent_at_ms", System.currentTimeMillis().toString())
        }

        val keys = data.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = data.opt(key) ?: continue
            if (value == JSONObject.NULL) continue
            // Nested objects and arrays become their JSON text, and numbers become their decimal
            // text.
            intent.putExtra(key, value.toString())
        }
        // caller_name is taken from the nested caller object, using name first and then
        // available_name. This happens only when data had no caller_name of its own.
        if (!intent.hasExtra("caller_name")) {
            val caller = data.parseJsonObject(data.opt("caller"))
            val callerName = firstNonBlank(
                caller?.optString("name"),
                caller?.optString("available_name"),
            )
            if (callerName.isNotBlank()) intent.putExtra("caller_name", callerName)
        }

        Log.i("NativeCallRealtime", "REALTIME_EVENT_DISPATCH event=$event event_id=$callId")
        // The receiver is called directly, not broadcast, so it runs synchronously on the OkHttp
        // thread that delivered the message.
        VideoLessonFastRingReceiver().onReceive(applicationContext, intent)
    }

    /**
     * An explicit delay is used as given and leaves the backoff alone. Otherwise the current
     * backoff is used and then doubled: 1000, 2000, 4000, 8000, 16000, then 30000 from then on.
     */
    private fun scheduleReconnect(reason: String, delayMs: Long? = null) {
        if (destroyed || config == null) return
        val effectiveDelay = delayMs ?: reconnectDelayMs
        if (delayMs == null) {
            reconnectDelayMs = min(reconnectDelayMs * 2, 30000L)
        }
        Log.i(
            "NativeCallRealtime",
            "WS_RECONNECT_SCHEDULED reason=$reason delay_ms=$effectiveDelay",
        )
        runCatching {
            // After shutdownNow, schedule throws RejectedExecutionException, which runCatching
            // swallows.
            scheduler.schedule({ reconnectNow(reason) }, effectiveDelay, TimeUnit.MILLISECONDS)
        }
    }

    private fun reconnectNow(reason: String) {
        // State is rechecked when the task runs, because a sign-out or destroy may happen during
        // the delay.
        if (destroyed || config == null) return
        connect(reason = reason, force = true)
    }

    /**
     * Accepts a JSONObject, a JSON string, or any value whose text is a JSON object. Null, JSON
     * null, blank text, the string "null" and unparsable text all give null.
     */
    private fun JSONObject.parseJsonObject(value: Any?): JSONObject? {
        return runCatching {
            when (value) {
                null, JSONObject.NULL -> null
                is JSONObject -> value
                is String -> value.trim().takeIf { it.isNotBlank() && it != "null" }?.let(::JSONObject)
                else -> JSONObject(value.toString())
            }
        }.getOrNull()
    }

    /**
     * Numbers are truncated by toLong, so 12.9 gives 12. Text must be a whole integer, so "12.9"
     * gives 0.
     */
    private fun Any?.parseLongValue(): Long {
        if (this == null || this == JSONObject.NULL) return 0L
        if (this is Number) return toLong()
        return toString().trim().toLongOrNull() ?: 0L
    }

    /**
     * Returns the first value that is non-blank after trimming, in trimmed form, or an empty
     * string if none is.
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.firstNotNullOfOrNull { value -> value?.trim()?.takeIf { it.isNotBlank() } }
            .orEmpty()
    }
}
