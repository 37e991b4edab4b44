/*
 * Callable that stores its room as the shared invite-chat state, which ClearInviteChatLambda later
 * resets to null.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class SetInviteChatLambda(
    private val room: Room,
    private val inviteChatState: MutableState<Room?>,
) : () -> Unit {
    override fun invoke() {
        inviteChatState.value = room
    }
}
