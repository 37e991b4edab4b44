/*
 * Deletes the held room through the extras callback, then clears the shared confirmation state so
 * no room stays pending.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Room

internal class MeetingsTabDeleteAction(
    private val x: HomeExtras,
    private val room: Room,
    private val confirmState: MutableState<Room?>
) : () -> Unit {
    override fun invoke() {
        x.onDeleteRoom(room)
        confirmState.value = null
    }
}
