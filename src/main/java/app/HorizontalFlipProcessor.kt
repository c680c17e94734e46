/*
 * The "ourbook-horizontal-flip" video effect: mirrors each frame left to right. Every plane of the
 * frame's I420 form is mirrored row by row into a new buffer; size, rotation and timestamp stay.
 */
package app

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

class HorizontalFlipProcessor : VideoFrameProcessor {
  override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame {
    val source = frame.buffer.toI420()
    val width = source.width
    val height = source.height
    val mirrored = JavaI420Buffer.allocate(width, height)
    val chromaWidth = (width + 1) / 2
    val chromaHeight = (height + 1) / 2
    mirrorPlane(source.dataY, source.strideY, mirrored.dataY, mirrored.strideY, width, height)
    mirrorPlane(source.dataU, source.strideU, mirrored.dataU, mirrored.strideU, chromaWidth, chromaHeight)
    mirrorPlane(source.dataV, source.strideV, mirrored.dataV, mirrored.strideV, chromaWidth, chromaHeight)
    return VideoFrame(mirrored, frame.rotation, frame.timestampNs)
  }

  private fun mirrorPlane(
      source: ByteBuffer,
      sourceStride: Int,
      target: ByteBuffer,
      targetStride: Int,
      width: Int,
      height: Int,
  ) {
    for (row in 0 until height) {
      val sourceRow = row * sourceStride
      val targetRow = row * targetStride
      for (column in 0 until width) {
        target.put(targetRow + column, source.get(sourceRow + width - 1 - column))
      }
    }
  }
}
