/*
 * Stand-in for the WebRTC module's video effect registry (the WebRTC module is not served here):
 * keeps each processor factory under its effect name; b() gives it back to the module when a
 * track asks for that effect.
 */
package u7

import java.util.concurrent.ConcurrentHashMap

object a_2 {
  private val factories = ConcurrentHashMap<String, d_2>()

  fun a(name: String, factory: d_2) {
    factories[name] = factory
  }

  fun b(name: String): d_2? = factories[name]
}
