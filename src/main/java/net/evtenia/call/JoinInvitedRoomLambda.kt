/*
 * Callable that first clears the pending invite pair, then joins its stored room through joinRoom
 * with the activity.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class JoinInvitedRoomLambda(
    private val room: Room,
    private val inviteState: MutableState<Pair<Room, String?>?>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        inviteState.value = null
        joinRoom(activity, room)
    }
}
