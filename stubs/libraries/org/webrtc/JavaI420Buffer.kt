/*
 * Stand-in for the WebRTC engine's I420 buffer in Java memory (a native media engine, not served
 * here): allocate() makes one with tightly packed planes.
 */
package org.webrtc

import java.nio.ByteBuffer

class JavaI420Buffer private constructor(
    override val width: Int,
    override val height: Int,
) : VideoFrame.I420Buffer {
  override val strideY: Int = width
  override val strideU: Int = (width + 1) / 2
  override val strideV: Int = strideU
  override val dataY: ByteBuffer = ByteBuffer.allocateDirect(strideY * height)
  override val dataU: ByteBuffer = ByteBuffer.allocateDirect(strideU * ((height + 1) / 2))
  override val dataV: ByteBuffer = ByteBuffer.allocateDirect(strideV * ((height + 1) / 2))

  override fun toI420(): VideoFrame.I420Buffer = this

  companion object {
    fun allocate(width: Int, height: Int): JavaI420Buffer = JavaI420Buffer(width, height)
  }
}
