/*
 * Stand-in for React Native's ReactActivityDelegate (React Native is not served here): loads the
 * named component through the application's ReactNativeHost and logs what it loads, as there is
 * no JS engine to run it. The JS side never takes a back press.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import android.util.Log

open class ReactActivityDelegate(
    private val activity: Activity,
    private val mainComponentName: String?,
) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let(::loadApp)
  }

  open fun onBackPressed(): Boolean = false

  private fun loadApp(appKey: String) {
    val host = (activity.application as ReactApplication).reactNativeHost
    val packages = host.getPackages().map { it.javaClass.name }
    Log.i(
        "ReactNative",
        "LOAD_APP component=$appKey module=${host.getJSMainModuleName()} packages=$packages " +
            "developer_support=${host.getUseDeveloperSupport()}")
  }
}
