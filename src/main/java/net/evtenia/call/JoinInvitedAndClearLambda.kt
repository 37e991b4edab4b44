/*
 * Callable that first clears the invited JSON state, then joins its stored room through joinRoom
 * with the activity.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class JoinInvitedAndClearLambda(
    private val room: Room,
    private val invitedState: MutableState<JSONObject?>,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        invitedState.value = null
        joinRoom(activity, room)
    }
}
