/*
 * Starts NativeCallRealtimeService when the device finishes booting, when the user unlocks, or
 * when this app is updated. The start reason is "boot:" plus the action. Any other broadcast is
 * ignored.
 */
package com.norrilio.chatwoot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NativeCallBootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A null action becomes an empty string, which matches no case and ends up in the ignore
    // branch.
    val action = intent.action ?: ""

    // Only handle boot-related actions
    when (action) {
      Intent.ACTION_BOOT_COMPLETED,
      Intent.ACTION_USER_UNLOCKED,
      Intent.ACTION_MY_PACKAGE_REPLACED -> {
        Log.i("NativeCallBoot", "BOOT_EVENT_RECEIVED action=$action")

        // The application context outlives this receiver, whose context is valid only during
        // onReceive.
        val appContext = context.applicationContext

        // Start the native realtime service
        NativeCallRealtimeService.launcher.start(appContext, "boot:$action")
      }
      else -> {
        // Not a boot event, ignore
      }
    }
  }
}
