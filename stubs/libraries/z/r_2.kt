/*
 * Stand-in for AndroidX core's notification manager (AndroidX is not served here): posts and
 * cancels through the real NotificationManager.
 */
package z

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

class r_2 private constructor(private val manager: NotificationManager) {
  /** Posts. */
  fun p(tag: String?, id: Int, notification: Notification) = manager.notify(tag, id, notification)

  /** Cancels. */
  fun c(tag: String?, id: Int) = manager.cancel(tag, id)

  companion object {
    fun i(context: Context) =
        r_2(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  }
}
