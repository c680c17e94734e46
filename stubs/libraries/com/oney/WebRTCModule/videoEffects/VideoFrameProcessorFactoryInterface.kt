/*
 * Stand-in for the WebRTC module's video effect factory (the WebRTC module is not served here):
 * build() makes a processor for one use of the effect.
 */
package com.oney.WebRTCModule.videoEffects

interface VideoFrameProcessorFactoryInterface {
  fun build(): VideoFrameProcessor
}
