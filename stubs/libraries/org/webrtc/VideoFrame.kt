/*
 * Stand-in for the WebRTC engine's video frame (a native media engine, not served here): a frame
 * buffer with its rotation and timestamp. An I420 buffer holds a Y plane and two chroma planes of
 * half the width and height, rounded up.
 */
package org.webrtc

import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
  interface Buffer {
    val width: Int
    val height: Int

    fun toI420(): I420Buffer
  }

  interface I420Buffer : Buffer {
    val dataY: ByteBuffer
    val dataU: ByteBuffer
    val dataV: ByteBuffer
    val strideY: Int
    val strideU: Int
    val strideV: Int
  }
}
