/*
 * Toggle callback that sets the vibrate notification state and persists it to Prefs.nVibrate.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class NotifVibrateToggle(private val prefs: Prefs, private val vib: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { vib.value = v; prefs.nVibrate = v } }
