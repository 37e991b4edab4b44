package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Room

private class MeetingsTabClearConfirm(
    private val confirmState: MutableState<Room?>
) : () -> Unit {
    /**
     * Drops the pending room without calling any delete.
     */
    override fun invoke() {
        setMeetingsConfirm(confirmState, null)
    }
}
