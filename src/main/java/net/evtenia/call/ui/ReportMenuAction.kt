/*
 * Closes the mute menu and opens reporting by flipping two state flags, in that order.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ReportMenuAction(val muteMenu: MutableState<Boolean>, val reporting: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        muteMenu.value = false
        reporting.value = true
    }
}
