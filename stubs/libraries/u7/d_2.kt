/*
 * Stand-in for the WebRTC module's video effect factory (the WebRTC module is not served here):
 * a() builds a processor for one use of the effect.
 */
package u7

interface d_2 {
  fun a(): c_2
}
