/*
 * Stand-in for the WebRTC module's video effect registry (the WebRTC module is not served here):
 * keeps each processor factory under its effect name; getProcessor() builds a processor from it
 * for the module when a track asks for that effect.
 */
package com.oney.WebRTCModule.videoEffects

import java.util.concurrent.ConcurrentHashMap

object ProcessorProvider {
  private val factories = ConcurrentHashMap<String, VideoFrameProcessorFactoryInterface>()

  fun addProcessor(name: String, factory: VideoFrameProcessorFactoryInterface) {
    factories[name] = factory
  }

  fun getProcessor(name: String): VideoFrameProcessor? = factories[name]?.build()
}
