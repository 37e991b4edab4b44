/*
 * Toggle callback that sets the sound notification state and persists it to Prefs.nSound.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class NotifSoundToggle(private val prefs: Prefs, private val sound: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { sound.value = v; prefs.nSound = v } }
