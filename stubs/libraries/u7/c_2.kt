/*
 * Stand-in for the WebRTC module's video frame processor (the WebRTC module is not served here):
 * the module calls process() on each frame and sends on the frame that it returns.
 */
package u7

import org.webrtc.VideoFrame

interface c_2 {
  fun process(frame: VideoFrame): VideoFrame
}
