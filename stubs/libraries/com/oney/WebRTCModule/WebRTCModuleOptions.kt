/*
 * Stand-in for the WebRTC module's options (the WebRTC module is not served here): the one options
 * object, whose enableMediaProjectionService switches media projection on.
 */
package com.oney.WebRTCModule

class WebRTCModuleOptions private constructor() {
  var enableMediaProjectionService: Boolean = false

  companion object {
    private val options = WebRTCModuleOptions()

    fun getInstance(): WebRTCModuleOptions = options
  }
}
