/*
 * The meetings tab's glue: the helpers its first-commit pieces (CreateMeeting, CreateRoom, ShareInvite,
 * the invitation lambdas) call, each on MainActivity's own members.
 */
package net.evtenia.call

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.runtime.MutableState

internal fun appJoinRoom(activity: MainActivity, room: Room) = activity.joinRoom(room)

internal fun appToast(activity: MainActivity, msg: String) = activity.toast(msg)

internal fun toast(activity: MainActivity, msg: String) = activity.toast(msg)

internal suspend fun appRefreshRooms(activity: MainActivity, rooms: MutableState<List<Room>>,
                                     recentRooms: MutableState<List<Room>>, invitedRooms: MutableState<List<Room>>) =
    activity.refreshRooms(rooms, recentRooms, invitedRooms)

/** Opens the invitation sheet for a room just made. */
internal suspend fun appShare(activity: MainActivity, invite: MutableState<Pair<Room, String>?>, room: Room) =
    shareInvite(room, activity, invite)

/** The room's link as the server gives it, or as the app's link pattern builds it. */
internal fun linkOf(ctx: MainActivity, room: Room) = room.url.ifBlank { "${Api.base()}/r/${room.id}" }

internal fun withKey(ctx: MainActivity, room: Room, text: String) = ctx.withKey(room, text)

/** Hands an invitation to another app; with a title the phone's chooser asks which. */
internal fun send(activity: MainActivity, intent: Intent, title: String? = null) {
    try {
        activity.startActivity(if (title == null) intent else Intent.createChooser(intent, title))
    } catch (e: ActivityNotFoundException) {
        activity.toast("No app on this phone can send it.")
    }
}

/** A calendar entry for a scheduled meeting, with the invitation as its description. */
internal fun addToCalendar(activity: MainActivity, invite: MutableState<Pair<Room, String?>?>, room: Room) = send(activity,
    Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
        .putExtra(CalendarContract.Events.TITLE, room.name)
        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, room.nextAt * 1000)
        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (room.nextAt + room.duration * 60L) * 1000)
        .putExtra(CalendarContract.Events.DESCRIPTION, invite.value?.second.orEmpty()))
