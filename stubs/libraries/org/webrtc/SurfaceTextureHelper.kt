/*
 * Stand-in for the WebRTC engine's texture helper (a native media engine, not served here): the
 * module hands it to each frame processor; frames here live in Java memory, so it holds nothing.
 */
package org.webrtc

class SurfaceTextureHelper
