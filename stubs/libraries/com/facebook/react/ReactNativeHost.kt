/*
 * Stand-in for React Native's ReactNativeHost (React Native is not served here): says which
 * packages and which JS entry module a component is loaded with.
 */
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): MutableList<ReactPackage>

  open fun getJSMainModuleName(): String = "index.android"

  abstract fun getUseDeveloperSupport(): Boolean
}
