/*
 * Stand-in for React Native's generated PackageList (React Native is not served here): the
 * autolinked packages. No native library is autolinked into this build, so the list starts empty.
 */
package com.facebook.react

class PackageList(host: ReactNativeHost) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}
