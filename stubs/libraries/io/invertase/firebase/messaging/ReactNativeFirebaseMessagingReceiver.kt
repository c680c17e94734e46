/*
 * Stand-in for React Native Firebase's messaging receiver (not served here): the real one hands
 * each push message on to JS; with no JS engine the stand-in logs what it would hand on.
 */
package io.invertase.firebase.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

open class ReactNativeFirebaseMessagingReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val extras = intent.extras
    val data = extras?.keySet()?.sorted()?.joinToString { "$it=${extras.get(it)}" }
    Log.i("RNFirebaseMsgReceiver", "MESSAGE_TO_JS $data")
  }
}
