/*
 * Stand-in for React Native's ReactApplication (React Native is not served here): the application
 * gives the hosts that its activities load their components through.
 */
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}
