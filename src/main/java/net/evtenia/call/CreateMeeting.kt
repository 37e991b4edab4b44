package net.evtenia.call

import androidx.compose.runtime.MutableState

internal suspend fun createMeeting(meState: MutableState<Me?>, activity: MainActivity, roomsState: MutableState<List<Room>>, recentRoomsState: MutableState<List<Room>>, invitedRoomsState: MutableState<List<Room>>) {
    runCatching {
        val me = meState.value
        // With no profile loaded, the topic becomes "My's meeting".
        val topic = "${me?.display ?: "My"}'s meeting"
        Api.createRoom(topic, "", false, true, false)
    }.onSuccess { room ->
        appJoinRoom(activity, room)
        // The rooms are refreshed only after a successful create, once the join has started.
        appRefreshRooms(activity, roomsState, recentRoomsState, invitedRoomsState)
    }.onFailure { appToast(activity, it.message ?: "Could not start a meeting.") }
}
