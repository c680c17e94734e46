/*
 * Checks the registered horizontal-flip effect on a tiny frame: the processor is looked up by its
 * effect name, one frame with rotation 90 goes through it, and each output plane, the size, the
 * rotation and the timestamp are compared.
 */
package com.norrilio.chatwoot

import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class HorizontalFlipTest {
  @Test
  fun registeredEffectMirrorsEveryPlaneOfAnOddWidthFrame() {
    // A 3x2 frame has chroma planes of (3+1)/2 by (2+1)/2, that is 2x1, so U and V get two bytes
    // each and the odd width exercises the rounding.
    val buffer = JavaI420Buffer.allocate(3, 2)
    buffer.dataY.put(byteArrayOf(1, 2, 3, 4, 5, 6))
    buffer.dataU.put(byteArrayOf(7, 8))
    buffer.dataV.put(byteArrayOf(9, 10))
    val frame = VideoFrame(buffer, 90, 1234L)

    val processor = ProcessorProvider.getProcessor("ourbook-horizontal-flip")!!
    val flipped = processor.process(frame, null)

    val out = flipped.buffer.toI420()
    // Copies a plane from its start through a rewound duplicate, so the buffer's own position is
    // left as it is.
    fun plane(data: java.nio.ByteBuffer) = ByteArray(data.capacity()).also { data.duplicate().apply { rewind() }.get(it) }.toList()
    // Each row is reversed: 1 2 3 becomes 3 2 1 and 4 5 6 becomes 6 5 4, and the single chroma
    // rows 7 8 and 9 10 turn around the same way.
    assertEquals(listOf<Byte>(3, 2, 1, 6, 5, 4), plane(out.dataY))
    assertEquals(listOf<Byte>(8, 7), plane(out.dataU))
    assertEquals(listOf<Byte>(10, 9), plane(out.dataV))
    assertEquals(listOf(3, 2, 90), listOf(out.width, out.height, flipped.rotation))
    assertEquals(1234L, flipped.timestampNs)
  }
}
