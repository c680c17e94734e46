/*
 * Decides whether a voice call with a given id is still ringing by combining a local record of
 * ended calls with an authenticated GET to the server's call endpoint. getCallState first consults
 * the SharedPreferences record kept by isRecentlyEnded and markEnded. It then reads credentials
 * from the React Native AsyncStorage database, builds the request and maps the response to a
 * CallState. Any answer meaning the call is over is written back through markEnded, so later
 * lookups skip the network for up to seven days. Every failure resolves to UNKNOWN instead of
 * throwing.
 */
package com.norrilio.chatwoot

import android.content.Context
import android.util.Log
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object NativeVoiceCallState {
    private const val ENDED_PREFS = "ourbook-ended-voice-calls-v1"
    /**
     * 7*24*60*60*1000 = 604,800,000 ms; the L suffix keeps the product a Long.
     */
    private const val ENDED_TTL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * The request runs synchronously on the caller's thread, and callTimeout bounds the whole
     * call, connection retries included, to about two seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(2, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * UNKNOWN covers blank ids, missing credentials, an unparseable URL, non-success codes other
     * than 404/410, an empty status and any thrown error; NOT_RINGING covers accepted and any
     * unrecognised status.
     */
    enum class CallState {
        RINGING,
        NOT_RINGING,
        ENDED,
        UNKNOWN
    }

    private data class AuthConfig(
        val installationUrl: String,
        val accountId: Long,
        val accessToken: String,
        val uid: String,
        val client: String
    )

    fun getCallState(context: Context, callId: String): CallState {
        if (callId.isBlank()) return CallState.UNKNOWN

        /**
         * The local record is checked before credentials are read, so a call already known to be
         * over needs neither storage nor network.
         */
        if (isRecentlyEnded(context, callId)) {
            Log.i("NativeVoiceCallState", "KNOWN_ENDED call_id=$callId")
            return CallState.ENDED
        }

        /**
         * The return inside run exits getCallState itself.
         */
        val auth = readAuthConfig(context) ?: run {
            Log.w("NativeVoiceCallState", "AUTH_CONFIG_UNAVAILABLE call_id=$callId")
            return CallState.UNKNOWN
        }

        return try {
            // addPathSegment percent-encodes the id, so a slash in callId stays inside one
            // segment.
            val baseUrl = auth.installationUrl.toHttpUrlOrNull() ?: return CallState.UNKNOWN
            val url = baseUrl.newBuilder()
                .addPathSegment("api")
                .addPathSegment("v1")
                .addPathSegment("accounts")
                .addPathSegment(auth.accountId.toString())
                .addPathSegment("custom_whatsapp_calls")
                .addPathSegment(callId)
                .build()

            val request = Request.Builder()
                .url(url)
                .get()
                .header("access-token", auth.accessToken)
                .header("uid", auth.uid)
                .header("client", auth.client)
                .header("X-Chatwoot-Client-Name", "ExampleApp Native Call Reliability")
                .build()

            // use closes the response on every path, including the early returns below.
            client.newCall(request).execute().use { response ->
                if (response.code == 404 || response.code == 410) {
                    markEnded(context, callId)
                    Log.i("NativeVoiceCallState", "CALL_NOT_FOUND treated_ended call_id=$callId code=${response.code}")
                    return CallState.ENDED
                }

                if (!response.isSuccessful) {
                    Log.w("NativeVoiceCallState", "CALL_STATE_HTTP_UNKNOWN call_id=$callId code=${response.code}")
                    return CallState.UNKNOWN
                }

                // An empty body makes JSONObject throw, which the outer catch turns into UNKNOWN.
                val body = response.body?.string().orEmpty()
                // Normalising means " Ringing " matches "ringing".
                val status = JSONObject(body).optString("status").trim().lowercase()
                when (status) {
                    "ringing" -> {
                        Log.i("NativeVoiceCallState", "CALL_STATE_RINGING call_id=$callId")
                        CallState.RINGING
                    }
                    "ended", "rejected" -> {
                        markEnded(context, callId)
                        Log.i("NativeVoiceCallState", "CALL_STATE_ENDED call_id=$callId status=$status")
                        CallState.ENDED
                    }
                    "accepted" -> {
                        Log.i("NativeVoiceCallState", "CALL_STATE_NOT_RINGING call_id=$callId status=accepted")
                        CallState.NOT_RINGING
                    }
                    "" -> {
                        Log.w("NativeVoiceCallState", "CALL_STATE_EMPTY call_id=$callId")
                        CallState.UNKNOWN
                    }
                    else -> {
                        Log.w("NativeVoiceCallState", "CALL_STATE_NOT_RINGING call_id=$callId status=$status")
                        CallState.NOT_RINGING
                    }
                }
            }
        } catch (error: Throwable) {
            Log.w(
                "NativeVoiceCallState",
                "CALL_STATE_UNKNOWN call_id=$callId ${error.javaClass.simpleName}: ${error.message}"
            )
            CallState.UNKNOWN
        }
    }

    /**
     * Stale entries are removed on read. Example: an entry written eight days ago gives an age of
     * 691,200,000 ms, which exceeds 604,800,000, so it is deleted and false is returned.
     */
    fun isRecentlyEnded(context: Context, callId: String): Boolean {
        if (callId.isBlank()) return false
        val prefs = context.getSharedPreferences(ENDED_PREFS, Context.MODE_PRIVATE)
        val key = endedKey(callId)
        val endedAt = prefs.getLong(key, 0L)
        // 0 is the default for an absent key.
        if (endedAt <= 0L) return false

        val age = System.currentTimeMillis() - endedAt
        // A negative age means the stored time is ahead of the current clock; that entry is
        // dropped too.
        if (age < 0 || age > ENDED_TTL_MS) {
            prefs.edit().remove(key).apply()
            return false
        }

        return true
    }

    /**
     * Calling this again overwrites the timestamp and restarts the seven-day window.
     */
    fun markEnded(context: Context, callId: String) {
        if (callId.isBlank()) return
        context.getSharedPreferences(ENDED_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(endedKey(callId), System.currentTimeMillis())
            .apply()
    }

    /**
     * The prefix keeps these entries apart from any other keys in the same preferences file.
     */
    private fun endedKey(callId: String) = "ended:$callId"

    // Reads the persisted JS store root from AsyncStorage's SQLite table.
    private fun readAuthConfig(context: Context): AuthConfig? {
        // Any failure, including a missing row or malformed JSON, yields null, which getCallState
        // reports as UNKNOWN.
        return try {
            val appContext = context.applicationContext
            val helper = ReactDatabaseSupplier.getInstance(appContext)
            val db = helper.get()
            db.query(
                "catalystLocalStorage",
                arrayOf("value"),
                "key = ?",
                arrayOf("persist:Root"),
                null,
                null,
                null,
                "1"
            ).use { cursor ->
                if (!cursor.moveToFirst()) return null
                // Nested values may be objects or JSON-encoded strings; asJsonObject accepts
                // either.
                val root = JSONObject(cursor.getString(0))
                val auth = root.opt("auth").asJsonObject() ?: return null
                val user = auth.opt("user").asJsonObject() ?: return null
                val headers = auth.opt("headers").asJsonObject() ?: return null
                // asLong returns 0 for a missing or unparsable id, so the check below rejects it.
                val accountId = user.opt("account_id").asLong()
                val accessToken = headers.optString("access-token").trim()
                val uid = headers.optString("uid").trim()
                val client = headers.optString("client").trim()

                // All four credentials are required; a missing one means no request is attempted.
                if (accountId <= 0 || accessToken.isBlank() || uid.isBlank() || client.isBlank()) {
                    return null
                }

                val settings = root.opt("settings").asJsonObject()
                // The stored URL is used trimmed when present and non-blank; otherwise the fixed
                // fallback is used.
                val installationUrl = firstNonBlank(settings?.optString("installationUrl"), "https://chat.example/")

                AuthConfig(
                    installationUrl = installationUrl,
                    accountId = accountId,
                    accessToken = accessToken,
                    uid = uid,
                    client = client
                )
            }
        } catch (error: Throwable) {
            Log.w("NativeVoiceCallState", "AUTH_READ_FAILED ${error.javaClass.simpleName}: ${error.message}")
            null
        }
    }

    /**
     * Returns null for null, JSON null, a blank or "null" string and anything that fails to parse.
     * A string such as "{\"user\":{}}" is parsed as JSON text.
     */
    private fun Any?.asJsonObject(): JSONObject? {
        if (this == null || this === JSONObject.NULL) return null
        return try {
            when (this) {
                is JSONObject -> this
                is String -> {
                    val trimmed = trim()
                    if (trimmed.isBlank() || trimmed == "null") null else JSONObject(trimmed)
                }
                else -> JSONObject(toString())
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Numbers are truncated, so 12.9 gives 12; a string such as " 42 " gives 42; anything else
     * gives 0.
     */
    private fun Any?.asLong(): Long {
        if (this == null || this === JSONObject.NULL) return 0L
        return when (this) {
            is Number -> toLong()
            else -> toString().trim().toLongOrNull() ?: 0L
        }
    }

    /**
     * Returns an empty string when every value is null or blank.
     */
    private fun firstNonBlank(vararg values: String?): String {
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }
}
