/*
 * Stand-in for the WebRTC module's video frame processor (the WebRTC module is not served here):
 * the module calls process() on each frame and sends on the frame that it returns.
 */
package com.oney.WebRTCModule.videoEffects

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

interface VideoFrameProcessor {
  fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper?): VideoFrame
}
