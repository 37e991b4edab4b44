/*
 * Dismisses a pending confirmation by setting the shared room-holding state back to null.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Room

internal class MeetingsTabClearConfirm(
    private val confirmState: MutableState<Room?>
) : () -> Unit {
    override fun invoke() {
        confirmState.value = null
    }
}
