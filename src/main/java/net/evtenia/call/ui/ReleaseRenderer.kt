/*
 * Stateless singleton callable that releases whichever WebRTC SurfaceViewRenderer it is given.
 */
package net.evtenia.call.ui

import org.webrtc.SurfaceViewRenderer

@Suppress("FunctionName")
internal object ReleaseRenderer : (SurfaceViewRenderer) -> Unit {
  override fun invoke(renderer: SurfaceViewRenderer) {
    renderer.release()
  }
}
