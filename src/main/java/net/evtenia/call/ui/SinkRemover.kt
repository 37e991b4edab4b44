package net.evtenia.call.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Unbinds [track] from [renderer] when the effect leaves composition; a failure
 * while removing the sink is ignored.
 */
@Suppress("FunctionName")
internal fun DisposableEffectScope.SinkRemover(
  track: VideoTrack?,
  renderer: SurfaceViewRenderer?,
): DisposableEffectResult =
  onDispose {
    // With either side null nothing is removed; runCatching keeps a removeSink exception out of
    // disposal.
    if (track != null && renderer != null) runCatching { track.removeSink(renderer) }
  }
