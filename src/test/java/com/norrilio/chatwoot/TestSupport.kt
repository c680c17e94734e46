package com.norrilio.chatwoot

import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Writes persist:Root into AsyncStorage as the JS side does after sign-in; null signs out. */
fun persistRoot(context: Context, root: String?) {
  val db = ReactDatabaseSupplier.getInstance(context).get()
  if (root == null) {
    db.delete("catalystLocalStorage", "key = ?", arrayOf("persist:Root"))
    return
  }
  val row = ContentValues().apply {
    put("key", "persist:Root")
    put("value", root)
  }
  db.insertWithOnConflict("catalystLocalStorage", null, row, SQLiteDatabase.CONFLICT_REPLACE)
}

/** A signed-in state with the nested parts as JSON text, as redux-persist writes them. */
fun signedInRoot(installationUrl: String = "", webSocketUrl: String = "", accountId: Long = 7): String {
  val user = JSONObject().put("id", 11).put("account_id", accountId).put("pubsub_token", "token-11")
  val headers = JSONObject().put("access-token", "access-11").put("uid", "agent@test").put("client", "client-11")
  val settings = JSONObject().put("installationUrl", installationUrl).put("webSocketUrl", webSocketUrl)
  return JSONObject()
      .put("auth", JSONObject().put("user", user).put("headers", headers).toString())
      .put("settings", settings.toString())
      .toString()
}

/** Runs the main looper until [condition] holds or [timeoutMs] passes; gives the condition's last value. */
fun awaitOnMainLooper(timeoutMs: Long = 5000, condition: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + timeoutMs
  while (true) {
    shadowOf(Looper.getMainLooper()).idle()
    if (condition()) return true
    if (System.currentTimeMillis() > end) return false
    Thread.sleep(20)
  }
}

fun notificationManager(context: Context) =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

fun activeNotification(context: Context, tag: String): Notification? {
  return notificationManager(context).activeNotifications.firstOrNull { it.id == tag.hashCode() }?.notification
}
