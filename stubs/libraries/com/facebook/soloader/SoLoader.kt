/*
 * Stand-in for SoLoader (React Native's native library loader, not served here): there are no
 * native libraries to load, so initialising only logs.
 */
package com.facebook.soloader

import android.content.Context
import android.util.Log

object SoLoader {
  fun init(context: Context, soMapping: Any) {
    Log.i("SoLoader", "INIT package=${context.packageName} mapping=${soMapping.javaClass.simpleName}")
  }
}
