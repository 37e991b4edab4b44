/*
 * Creates a room from the given settings. On success it saves a fresh verifier as the room key
 * when the room is encrypted, reloads the three room lists, shows a toast, then passes the room to
 * the share step. Any failure is shown as a toast instead.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal suspend fun createRoom(name: String, passcode: String, waitingRoom: Boolean, guestAllowed: Boolean, encrypted: Boolean, activity: MainActivity, roomsState: MutableState<List<Room>>, recentRoomsState: MutableState<List<Room>>, invitedRoomsState: MutableState<List<Room>>, inviteState: MutableState<Pair<Room, String>?>) {
    runCatching { Api.createRoom(name, passcode, waitingRoom, guestAllowed, encrypted) }.onSuccess { room ->
        // end-to-end: mint a key and remember it for this room
        if (encrypted) activity.prefs.roomKey(room.id, Api.newVerifier())
        appRefreshRooms(activity, roomsState, recentRoomsState, invitedRoomsState)
        appToast(activity, "Room created — share its link")
        appShare(activity, inviteState, room)
    }.onFailure { appToast(activity, it.message ?: "Could not create the room.") }
}
