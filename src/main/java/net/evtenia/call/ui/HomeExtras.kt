package net.evtenia.call.ui

import net.evtenia.call.MeetingPlan
import net.evtenia.call.Person
import net.evtenia.call.Room

/** What the home tabs need besides the lists: call and meeting state, and the room and chat actions. */
class HomeExtras(
    val busy: Boolean,
    val onCall: Boolean,
    val meetings: Boolean,
    val rooms: List<Room>,
    val createRoom: (String) -> Unit,
    val enterRoom: (Room) -> Unit,
    val joinMeeting: (String) -> Unit,
    val onChat: (Person) -> Unit,
    val onDeleteRoom: (Room) -> Unit,
    /** A plan from the schedule dialog; instant = the new-room form. */
    val onPlan: (MeetingPlan, Boolean) -> Unit = { _, _ -> },
)
