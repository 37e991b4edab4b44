/*
 * Deletes a room through Api and reports any failure as a toast.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

/** Deletes a room, then reloads the room lists. */
internal suspend fun deleteRoomAndRefresh(
    r: Room,
    activity: MainActivity,
    rooms: MutableState<List<Room>>,
    recentRooms: MutableState<List<Room>>,
    invitedRooms: MutableState<List<Room>>,
) {
    runCatching { Api.deleteRoom(r.id) }.onFailure {
        activity.toast(it.message ?: "Could not delete.")
    }
    // Reached whether or not the delete failed, since runCatching absorbs the exception.
    activity.refreshRooms(rooms, recentRooms, invitedRooms)
}
