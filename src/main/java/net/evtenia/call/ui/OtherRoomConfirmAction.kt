/*
 * A no-argument callback that, when called, stores its room into the shared confirm state.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Room

private class OtherRoomConfirmAction(
    private val room: Room,
    private val confirm: MutableState<Room?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = room
    }
}
