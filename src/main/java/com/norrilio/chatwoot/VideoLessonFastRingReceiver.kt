/*
 * Extends the React Native Firebase messaging receiver so that it rings natively before passing
 * each message to the parent class. The event type and ids are read from several alternative extra
 * keys through firstNonBlank. A voice_call.ended message marks the call ended in
 * NativeVoiceCallState. An incoming voice call that is not flagged native_realtime is checked
 * against that state on one background thread, under goAsync, and is dropped only when the call is
 * ended or not ringing. Every other message, and every call that passes, goes through
 * processIncomingEvent on the main thread. That method starts or stops NativeVoiceRingMonitor,
 * builds or clears ring notifications keyed by a hash of the id, and then calls super.onReceive.
 */
package com.norrilio.chatwoot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import io.invertase.firebase.messaging.ReactNativeFirebaseMessagingReceiver
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VideoLessonFastRingReceiver : ReactNativeFirebaseMessagingReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The type is the first non-blank value of five keys, trimmed. For example, a blank type with
    // event " voice_call.ended " gives "voice_call.ended". If every key is missing the result is
    // "", which matches no event below.
    val type = firstNonBlank(
      intent.getStringExtra("type"),
      intent.getStringExtra("event"),
      intent.getStringExtra("event_type"),
      intent.getStringExtra("event_name"),
      intent.getStringExtra("action"),
    )
    val callId = firstNonBlank(intent.getStringExtra("call_id"), intent.getStringExtra("callId"))

    // ── Handle call state ────────────────────────────────────────
    if (type == "voice_call.ended" && !callId.isBlank()) {
      NativeVoiceCallState.markEnded(context.applicationContext, callId)
    }

    // Incoming messages with native_realtime "1" skip the state lookup and go straight to
    // processIncomingEvent.
    if (type == "voice_call.incoming" && !callId.isBlank() && intent.getStringExtra("native_realtime") != "1") {
      val appContext = context.applicationContext
      // This check returns before goAsync is called, so no pending result is left open when the
      // message is dropped.
      if (NativeVoiceCallState.isRecentlyEnded(appContext, callId)) {
        Log.w("VideoLessonFastRing", "VOICE_FCM_DROPPED_KNOWN_ENDED call_id=$callId")
        return
      }
      // goAsync keeps the broadcast alive after onReceive returns. Every path in
      // checkRingStateAndPost must call finish exactly once.
      val pendingResult = goAsync()
      // The background thread gets a copy, so later changes to the original intent do not reach
      // it.
      val fcmIntent = Intent(intent)
      // The executor has one thread, so state checks for several messages run one at a time in
      // arrival order.
      executor.execute {
        checkRingStateAndPost(appContext, callId, pendingResult, this@VideoLessonFastRingReceiver, fcmIntent)
      }
      // Returning here means super.onReceive is reached only later, from processIncomingEvent on
      // the main thread, and only if the call is not dropped.
      return
    }

    // ── Process intent normally (main thread, fast) ───────────
    processIncomingEvent(context, intent)
  }

  companion object {
    /**
     * It lives in the companion object, so all receiver instances, including ones created by
     * NativeVoiceRingMonitor, share this one thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Background thread: check ring state, then post on main thread. */
    private fun checkRingStateAndPost(
      appContext: Context,
      callId: String,
      pendingResult: BroadcastReceiver.PendingResult,
      receiver: VideoLessonFastRingReceiver,
      intent: Intent,
    ) {
      // getCallState runs on the executor thread, so any slow lookup it makes stays off the main
      // thread.
      val state = NativeVoiceCallState.getCallState(appContext, callId)
      when (state) {
        NativeVoiceCallState.CallState.ENDED -> {
          Log.w("VideoLessonFastRing", "VOICE_FCM_DROPPED_ENDED call_id=$callId")
          pendingResult.finish()
          return
        }
        NativeVoiceCallState.CallState.NOT_RINGING -> {
          Log.w("VideoLessonFastRing", "VOICE_FCM_DROPPED_NOT_RINGING call_id=$callId")
          pendingResult.finish()
          return
        }
        NativeVoiceCallState.CallState.RINGING -> {
          Log.i("VideoLessonFastRing", "VOICE_FCM_CONFIRMED_RINGING call_id=$callId")
        }
        // UNKNOWN falls through just like RINGING: when the state cannot be determined, the ring
        // is still shown rather than lost.
        NativeVoiceCallState.CallState.UNKNOWN -> {
          Log.w("VideoLessonFastRing", "VOICE_FCM_STATE_UNKNOWN_FAIL_OPEN call_id=$callId")
        }
      }

      // Post on main thread
      mainHandler.post {
        // finish is in the finally block, so the broadcast is released even if
        // processIncomingEvent throws.
        try { receiver.processIncomingEvent(appContext, intent) }
        finally { pendingResult.finish() }
      }
    }
  }

  /**
   * Processes an FCM event immediately on the local device.
   * This is called on the main thread.
   */
  private fun processIncomingEvent(context: Context, intent: Intent) {
    // Type and call id are parsed again because this method is reached both directly from
    // onReceive and from checkRingStateAndPost with a copied intent.
    val type = firstNonBlank(
      intent.getStringExtra("type"),
      intent.getStringExtra("event"),
      intent.getStringExtra("event_type"),
      intent.getStringExtra("event_name"),
      intent.getStringExtra("action"),
    )
    val callId = firstNonBlank(
      intent.getStringExtra("call_id"),
      intent.getStringExtra("callId"),
    )

    // Start or stop monitoring the ring state of the voice call
    if (type == "voice_call.incoming" && !callId.isBlank()) {
      val appContext = context.applicationContext
      NativeVoiceRingMonitor.startMonitoring(appContext, callId)
    } else if (type == "voice_call.ended" && !callId.isBlank()) {
      NativeVoiceRingMonitor.stopMonitoring(callId)
    }

    // Each helper reads the type again and returns early unless the event is its own, so for any
    // one intent at most one of them acts. An exception is logged and does not stop
    // super.onReceive.
    try {
      postVideoLessonNotification(context, intent)
      postVoiceCallNotification(context, intent)
      clearVoiceRingNotification(context, intent)
    } catch (error: Throwable) {
      Log.e("VideoLessonFastRing", "native fast ring failed", error)
    }
    // The parent receiver always gets the intent afterwards, including the
    // native_ring_started_at_ms extra added by postVideoLessonNotification.
    super.onReceive(context, intent)
  }

  private fun postVideoLessonNotification(context: Context, intent: Intent) {
    // Only type, event and event_name are checked here, so a video request sent only under
    // event_type or action is ignored.
    val type = firstNonBlank(
      intent.getStringExtra("type"),
      intent.getStringExtra("event"),
      intent.getStringExtra("event_name"),
    )
    if (type != "video_lesson.requested") {
      return
    }
    // If no lesson id is given, the call id keys are used instead.
    val lessonId = firstNonBlank(
      intent.getStringExtra("lesson_id"),
      intent.getStringExtra("lessonId"),
      intent.getStringExtra("call_id"),
      intent.getStringExtra("callId"),
    )
    if (lessonId.isBlank()) {
      Log.w("VideoLessonFastRing", "video request ignored: lesson id missing")
      return
    }
    // Stamp the device time at which the native ring starts.
    intent.putExtra("native_ring_started_at_ms", System.currentTimeMillis().toString())

    val conversationId = firstNonBlank(
      intent.getStringExtra("conversation_id"),
      intent.getStringExtra("conversationId"),
    )
    createWhatsAppCallsChannel(context)

    // The id is the String hash of "video-lesson-" plus the lesson id, so a given lesson always
    // maps to the same id. It is also the PendingIntent request code, so with FLAG_UPDATE_CURRENT
    // a repeat for the same lesson updates the extras of one pending intent.
    val notificationId = "video-lesson-$lessonId".hashCode()
    val openAppIntent =
        Intent(context, MainActivity::class.java).apply {
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP or
                  Intent.FLAG_ACTIVITY_CLEAR_TOP)
          putExtra("type", "video_lesson.requested")
          putExtra("lesson_id", lessonId)
          if (!conversationId.isBlank()) {
            putExtra("conversation_id", conversationId)
          }
        }
    val openPendingIntent =
        PendingIntent.getActivity(
            context,
            notificationId,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    // The raw ringtone is addressed by its resource id inside an android.resource URI.
    val ringtoneUri = Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}")
    val notification =
        NotificationCompat.Builder(context, "whatsapp-calls-v1")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("طلب حصة فيديو")
            .setContentText("الطالب يريد بدء الحصة")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000L)
            .setContentIntent(openPendingIntent)
            .setFullScreenIntent(openPendingIntent, true)
            .setSound(ringtoneUri)
            .setVibrate(longArrayOf(0L, 500L, 500L, 500L))
            .build()

    // FLAG_INSISTENT is OR-ed into the built notification's flags, so its sound repeats until the
    // notification is cancelled or opened.
    notification.flags =
        notification.flags or
            Notification.FLAG_INSISTENT
    // The id and null tag passed here are what a later cancel has to match.
    NotificationManagerCompat.from(context).notify(null, notificationId, notification)
    Log.i(
        "VideoLessonFastRing",
        "NATIVE_FAST_RING_POSTED lesson_id=$lessonId conversation_id=$conversationId notification_id=$notificationId")
  }

  private fun postVoiceCallNotification(context: Context, intent: Intent) {
    val type = firstNonBlank(
      intent.getStringExtra("type"),
      intent.getStringExtra("event"),
      intent.getStringExtra("event_type"),
      intent.getStringExtra("event_name"),
      intent.getStringExtra("action"),
    )
    if (type != "voice_call.incoming") {
      return
    }
    // The voice channel is created before the call id check, so it exists even when the message is
    // then ignored.
    createVoiceCallsChannel(context)
    val callId = firstNonBlank(
      intent.getStringExtra("call_id"),
      intent.getStringExtra("callId"),
    )
    if (callId.isBlank()) {
      Log.w("VideoLessonFastRing", "voice incoming ignored: call id missing")
      return
    }
    val conversationId = firstNonBlank(
      intent.getStringExtra("conversation_id"),
      intent.getStringExtra("conversationId"),
    )
    // When no caller name is sent, a fixed default label is used as the title.
    var callerName = firstNonBlank(
      intent.getStringExtra("caller_name"),
      intent.getStringExtra("callerName"),
    )
    if (callerName.isBlank()) {
      callerName = "الطالب"
    }

    createWhatsAppCallsChannel(context)

    // The id is the hash of this prefix plus the call id. clearVoiceRingNotification and
    // NativeVoiceRingMonitor.isNotificationActive build the same string, so all three must keep
    // the prefix identical. For example, call id "42" gives the hash of the prefix followed by
    // "42" in all three places.
    val notificationId = "whatsapp-call-$callId".hashCode()
    val openAppIntent =
        Intent(context, MainActivity::class.java).apply {
          addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                  Intent.FLAG_ACTIVITY_SINGLE_TOP or
                  Intent.FLAG_ACTIVITY_CLEAR_TOP)
          putExtra("type", "voice_call.incoming")
          putExtra("call_id", callId)
          if (!conversationId.isBlank()) {
            putExtra("conversation_id", conversationId)
          }
        }
    val openPendingIntent =
        PendingIntent.getActivity(
            context,
            notificationId,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val ringtoneUri = Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}")

    val notification =
        NotificationCompat.Builder(context, "whatsapp-voice-calls-v2")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("الطالب يرن مكالمة صوتية برجاء الرد عليه")
            .setCategory(Notification.CATEGORY_CALL)
            .setPriority(Notification.PRIORITY_MAX)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(false)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setContentIntent(openPendingIntent)
            .setFullScreenIntent(openPendingIntent, true)
            .setSound(ringtoneUri)
            .setVibrate(longArrayOf(0L, 500L, 500L, 500L))
            .build()

    notification.flags =
        notification.flags or
            Notification.FLAG_INSISTENT
    NotificationManagerCompat.from(context).notify(null, notificationId, notification)
    Log.i("VideoLessonFastRing", "NATIVE_FAST_VOICE_RING_POSTED call_id=$callId notification_id=$notificationId")
  }



  /**
   * Only the voice ring is cleared; a video-lesson notification is never touched here.
   */
  private fun clearVoiceRingNotification(context: Context, intent: Intent) {
    val type = firstNonBlank(
      intent.getStringExtra("type"),
      intent.getStringExtra("event"),
      intent.getStringExtra("event_type"),
      intent.getStringExtra("event_name"),
      intent.getStringExtra("action"),
    )
    if (type != "voice_call.ended") {
      return
    }
    val callId = firstNonBlank(
      intent.getStringExtra("call_id"),
      intent.getStringExtra("callId"),
    )
    if (callId.isBlank()) {
      return
    }
    val notificationId = "whatsapp-call-$callId".hashCode()
    // The null tag and hashed id mirror the values passed when the voice ring was posted.
    NotificationManagerCompat.from(context).cancel(null, notificationId)
    Log.i("VideoLessonFastRing", "NATIVE_FAST_VOICE_RING_CLEARED call_id=$callId notification_id=$notificationId")
  }

  private fun createWhatsAppCallsChannel(context: Context) {
    // Notification channels exist only on API 26 and newer; below that the method does nothing.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Sound and vibration of a channel are fixed once it is created, so an existing channel is
    // left as is; different settings need a new channel id.
    if (manager.getNotificationChannel("whatsapp-calls-v1") != null) {
      return
    }
    val ringtoneUri = Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}")
    val audioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    val channel =
        NotificationChannel(
                "whatsapp-calls-v1",
                "WhatsApp Calls",
                NotificationManager.IMPORTANCE_HIGH)
            .apply {
              description = "Incoming lesson and call requests"
              enableVibration(true)
              // The pattern is in milliseconds and alternates wait and vibrate: wait 0, vibrate
              // 500, pause 500, vibrate 500.
              vibrationPattern = longArrayOf(0L, 500L, 500L, 500L)
              lockscreenVisibility = Notification.VISIBILITY_PUBLIC
              setSound(ringtoneUri, audioAttributes)
            }
    manager.createNotificationChannel(channel)
  }

  private fun createVoiceCallsChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The check-then-create order matches the other channel method, but this id is the one the
    // voice notification names.
    if (manager.getNotificationChannel("whatsapp-voice-calls-v2") != null) {
      return
    }
    val ringtoneUri = Uri.parse("android.resource://${context.packageName}/${R.raw.ringtone}")
    val audioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    val channel =
        NotificationChannel(
                "whatsapp-voice-calls-v2",
                "WhatsApp Voice Calls",
                NotificationManager.IMPORTANCE_HIGH)
            .apply {
              description = "Incoming WhatsApp voice calls"
              enableVibration(true)
              vibrationPattern = longArrayOf(0L, 500L, 500L, 500L)
              lockscreenVisibility = Notification.VISIBILITY_PUBLIC
              setSound(ringtoneUri, audioAttributes)
            }
    manager.createNotificationChannel(channel)
    Log.i("VideoLessonFastRing", "VOICE_CHANNEL_CREATED id=whatsapp-voice-calls-v2")
  }

  /**
   * Returns the first value that is neither null nor whitespace-only, trimmed. For example, (null,
   * "  ", " abc ") gives "abc". With no such value it returns "", so callers test isBlank rather
   * than null.
   */
  private fun firstNonBlank(vararg values: String?): String {
    for (value in values) {
      if (!value.isNullOrBlank()) {
        return value.trim()
      }
    }
    return ""
  }
}
