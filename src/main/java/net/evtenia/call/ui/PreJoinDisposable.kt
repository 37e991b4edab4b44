package net.evtenia.call.ui

import androidx.compose.runtime.DisposableEffectResult
import net.evtenia.call.Media

// Stops the level meter when the effect is disposed
class PreJoinDisposable : DisposableEffectResult { override fun dispose() { Media.stopMeter() } }
