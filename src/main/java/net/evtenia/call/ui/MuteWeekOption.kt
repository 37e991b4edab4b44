/*
 * Mute-menu action that hides the menu, then calls onMute with 168.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class MuteWeekOption(val onMute: (Int) -> Unit, val muteMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        muteMenu.value = false
        onMute(168)
    }
}
