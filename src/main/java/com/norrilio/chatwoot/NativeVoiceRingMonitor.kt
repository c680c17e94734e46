/*
 * Keeps at most one repeating check per call id in pendingChecks, and all checks run on one
 * scheduler thread. A check stops monitoring when the ring notification is gone, or when the call
 * state is ENDED or NOT_RINGING. For ENDED it also replays an ended event through
 * VideoLessonFastRingReceiver. Monitoring is started and stopped from that receiver's
 * processIncomingEvent.
 */
package com.norrilio.chatwoot

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Local device voice-call ring monitor.
 *
 * Every 5 seconds it checks whether the incoming call notification is still shown
 * and asks [NativeVoiceCallState] for the call state.
 *
 * On ENDED: stops monitoring and feeds a voice_call.ended event through
 * [VideoLessonFastRingReceiver]. On NOT_RINGING: stops monitoring.
 */
object NativeVoiceRingMonitor {
  private val scheduler = Executors.newSingleThreadScheduledExecutor()
  private val pendingChecks = ConcurrentHashMap<String, ScheduledFuture<*>>()

  /**
   * Starts monitoring a voice call's ring state.
   * The first check runs after 5s, then repeats every 5s.
   */
  fun startMonitoring(context: Context, callId: String) {
    if (callId.isBlank()) return
    // This check is only a fast path; putIfAbsent below settles a race between two callers for the
    // same id.
    if (pendingChecks.containsKey(callId)) return  // already monitoring

    val appContext = context.applicationContext
    Log.i("NativeVoiceRingMonitor", "MONITOR_START call_id=$callId")

    // With a fixed delay, the 5 s is measured from the end of one check to the start of the next,
    // so checks never overlap.
    val scheduled = scheduler.scheduleWithFixedDelay(
      { runCheck(appContext, callId) },
      5L,
      5L,
      TimeUnit.SECONDS,
    )
    // If another thread registered the id between the check and here, this task is cancelled well
    // before its first run 5 s away, which leaves one task per call.
    if (pendingChecks.putIfAbsent(callId, scheduled) != null) {
      scheduled.cancel(false)
    }
  }

  fun stopMonitoring(callId: String) {
    if (callId.isBlank()) return
    val task = pendingChecks.remove(callId)
    if (task != null) {
      // cancel(false) does not interrupt a check that is already running. That matters because
      // checkRingingState calls stopMonitoring from inside that running check.
      task.cancel(false)
      Log.i("NativeVoiceRingMonitor", "MONITOR_STOP call_id=$callId")
    }
  }

  private fun runCheck(context: Context, callId: String) {
    checkRingingState(context, callId)
  }

  private fun checkRingingState(context: Context, callId: String) {
    try {
      // Check if notification is still showing
      if (!isNotificationActive(context, callId)) {
        Log.i("NativeVoiceRingMonitor", "MONITOR_NOTIFICATION_GONE call_id=$callId")
        stopMonitoring(callId)
        return
      }

      val state = NativeVoiceCallState.getCallState(context, callId)
      when (state) {
        NativeVoiceCallState.CallState.RINGING -> {
          Log.d("NativeVoiceRingMonitor", "MONITOR_CALL_RINGING call_id=$callId")
        }
        NativeVoiceCallState.CallState.ENDED -> {
          Log.w("NativeVoiceRingMonitor", "MONITOR_CALL_ENDED call_id=$callId")
          // Stopping comes before the dispatch, so the stopMonitoring call made by the replayed
          // event finds nothing left to remove.
          stopMonitoring(callId)
          dispatchEndedEvent(context, callId)
        }
        NativeVoiceCallState.CallState.NOT_RINGING -> {
          Log.i("NativeVoiceRingMonitor", "MONITOR_CALL_NOT_RINGING call_id=$callId")
          stopMonitoring(callId)
        }
        NativeVoiceCallState.CallState.UNKNOWN -> {
          // Keep ringing — don't dismiss on unknown (fail-open)
          Log.w("NativeVoiceRingMonitor", "MONITOR_CALL_UNKNOWN_KEEP_RINGING call_id=$callId")
        }
      }
    } catch (error: Throwable) {
      // Catching everything keeps the periodic task alive, because an exception escaping a
      // fixed-delay task would suppress all its later runs.
      Log.e("NativeVoiceRingMonitor", "MONITOR_CHECK_FAILED call_id=$callId", error)
    }
  }

  /**
   * Feeds a synthetic voice_call.ended event through [VideoLessonFastRingReceiver]
   * so the ring notification is cleared.
   */
  private fun dispatchEndedEvent(context: Context, callId: String) {
    val fakeIntent = Intent().apply {
      putExtra("type", "voice_call.ended")
      putExtra("event", "voice_call.ended")
      putExtra("event_name", "voice_call.ended")
      putExtra("call_id", callId)
      putExtra("native_realtime", "1")
    }
    // This runs onReceive synchronously on the scheduler thread. The ended type marks the call
    // ended, and processIncomingEvent then clears the voice ring.
    VideoLessonFastRingReceiver().onReceive(context.applicationContext, fakeIntent)
  }

  private fun isNotificationActive(context: Context, callId: String): Boolean {
    try {
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // The hash must match the one VideoLessonFastRingReceiver uses when it posts the voice ring.
      val notificationId = "whatsapp-call-$callId".hashCode()
      return manager.activeNotifications.any { it.id == notificationId }
    } catch (error: Throwable) {
      Log.w("NativeVoiceRingMonitor", "NOTIFICATION_STATE_UNKNOWN call_id=$callId", error)
      // Returning true when the lookup fails keeps the monitor running instead of treating the
      // call as dismissed.
      return true  // fail-open
    }
  }
}
