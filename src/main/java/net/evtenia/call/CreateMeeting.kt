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

/**
 * Creates a meeting, refreshes the lists, and stores its invitation. The
 * name defaults to "<you>'s meeting" when the plan left it blank.
 */
internal suspend fun createMeeting(
    plan: MeetingPlan,
    me: MutableState<Me?>,
    activity: MainActivity,
    rooms: MutableState<List<Room>>,
    recentRooms: MutableState<List<Room>>,
    invitedRooms: MutableState<List<Room>>,
    invite: MutableState<Pair<Room, String>?>,
) {
    runCatching {
        // A blank or whitespace-only name falls back to the display name, or to "My" when no
        // profile is loaded.
        val name = plan.name.ifBlank { "${me.value?.display ?: "My"}'s meeting" }
        Api.createMeeting(plan.copy(name = name))
    }.onSuccess { (room, link) ->
        // Mint this meeting's key when it is set to encrypt.
        if (plan.e2ee) activity.prefs.roomKey(room.id, Api.newVerifier())
        activity.refreshRooms(rooms, recentRooms, invitedRooms)
        // When the plan named people to invite, tell the host the invitations went out.
        if (plan.invitees.isNotEmpty()) {
            // 1 invitee gives "1 contact"; 3 give "3 contacts".
            activity.toast("Invitation sent to ${plan.invitees.size} contact" +
                if (plan.invitees.size == 1) "" else "s")
        }
        invite.value = room to activity.withKey(room, link)
    }.onFailure { activity.toast(it.message ?: "Could not create the meeting.") }
}
