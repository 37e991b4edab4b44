/*
 * Callable object that, when invoked, passes its stored activity, invite state and room to
 * addToCalendar.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class AddToCalendarLambda(
    private val room: Room,
    private val activity: MainActivity,
    private val inviteState: MutableState<Pair<Room, String?>?>,
) : () -> Unit {
    override fun invoke() = addToCalendar(activity, inviteState, room)
}
