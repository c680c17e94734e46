/*
 * Stand-in for AndroidX core's notification manager (AndroidX is not served here): posts and
 * cancels through the real NotificationManager.
 */
package androidx.core.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class NotificationManagerCompat private constructor(private val manager: NotificationManager) {
  fun notify(tag: String?, id: Int, notification: Notification) =
      manager.notify(tag, id, notification)

  fun cancel(tag: String?, id: Int) = manager.cancel(tag, id)

  companion object {
    fun from(context: Context) =
        NotificationManagerCompat(
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  }
}
