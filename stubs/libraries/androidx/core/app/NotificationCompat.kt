/*
 * Stand-in for AndroidX core's notification builder (AndroidX is not served here): Builder builds
 * a real android.app.Notification on the given channel with each property that it is given.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build

class NotificationCompat {
  class Builder(context: Context, channelId: String) {
    private val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
        else Notification.Builder(context)
    private var silent = false

    fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

    fun setContentTitle(title: CharSequence) = apply { builder.setContentTitle(title) }

    fun setContentText(text: CharSequence) = apply { builder.setContentText(text) }

    fun setCategory(category: String) = apply { builder.setCategory(category) }

    fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

    fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }

    fun setShowWhen(showWhen: Boolean) = apply { builder.setShowWhen(showWhen) }

    fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

    /** Silent: no sound and no vibration, whatever else is set. */
    fun setSilent(silent: Boolean) = apply { this.silent = silent }

    fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

    fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

    /** Cancelled after this many milliseconds. */
    fun setTimeoutAfter(timeoutMs: Long) = apply { builder.setTimeoutAfter(timeoutMs) }

    fun setContentIntent(intent: PendingIntent) = apply { builder.setContentIntent(intent) }

    fun setFullScreenIntent(intent: PendingIntent, highPriority: Boolean) = apply {
      builder.setFullScreenIntent(intent, highPriority)
    }

    fun setSound(sound: Uri) = apply { builder.setSound(sound) }

    fun setVibrate(pattern: LongArray) = apply { builder.setVibrate(pattern) }

    fun build(): Notification {
      if (silent) {
        builder.setSound(null)
        builder.setVibrate(null)
      }
      return builder.build()
    }
  }
}
