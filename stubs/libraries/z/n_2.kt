/*
 * Stand-in for AndroidX core's notification builder (AndroidX is not served here): e_2 builds a
 * real android.app.Notification on the given channel with each property that it is given.
 */
package z

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri
import android.os.Build

class n_2 {
  class e_2(context: Context, channelId: String) {
    private val builder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
        else Notification.Builder(context)
    private var silent = false

    /** Small icon. */
    fun L(icon: Int) = apply { builder.setSmallIcon(icon) }

    /** Title. */
    fun p(title: CharSequence) = apply { builder.setContentTitle(title) }

    /** Text. */
    fun o(text: CharSequence) = apply { builder.setContentText(text) }

    fun i(category: String) = apply { builder.setCategory(category) }

    fun F(priority: Int) = apply { builder.setPriority(priority) }

    fun V(visibility: Int) = apply { builder.setVisibility(visibility) }

    /** Show the time. */
    fun J(showWhen: Boolean) = apply { builder.setShowWhen(showWhen) }

    fun D(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }

    /** Silent: no sound and no vibration, whatever else is set. */
    fun K(silent: Boolean) = apply { this.silent = silent }

    fun E(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }

    fun g(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

    /** Cancelled after this many milliseconds. */
    fun S(timeoutMs: Long) = apply { builder.setTimeoutAfter(timeoutMs) }

    /** Content intent. */
    fun n(intent: PendingIntent) = apply { builder.setContentIntent(intent) }

    /** Full-screen intent. */
    fun v(intent: PendingIntent, highPriority: Boolean) = apply {
      builder.setFullScreenIntent(intent, highPriority)
    }

    fun O(sound: Uri) = apply { builder.setSound(sound) }

    fun U(pattern: LongArray) = apply { builder.setVibrate(pattern) }

    /** Builds. */
    fun d(): Notification {
      if (silent) {
        builder.setSound(null)
        builder.setVibrate(null)
      }
      return builder.build()
    }
  }
}
