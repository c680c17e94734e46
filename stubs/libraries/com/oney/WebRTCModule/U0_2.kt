/*
 * Stand-in for the WebRTC module's options (the WebRTC module is not served here): the one options
 * object, whose field g switches media projection on.
 */
package com.oney.WebRTCModule

class U0_2 private constructor() {
  var g: Boolean = false

  companion object {
    private val options = U0_2()

    fun a(): U0_2 = options
  }
}
