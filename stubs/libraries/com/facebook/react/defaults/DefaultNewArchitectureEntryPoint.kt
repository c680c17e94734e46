/*
 * Stand-in for React Native's DefaultNewArchitectureEntryPoint (React Native is not served here):
 * nothing loads the new architecture, so Fabric stays off.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
