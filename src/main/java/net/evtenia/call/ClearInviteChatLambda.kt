/*
 * Callable that resets the shared invite-chat room state to null when invoked.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class ClearInviteChatLambda(
    private val inviteChatState: MutableState<Room?>,
) : () -> Unit {
    override fun invoke() {
        inviteChatState.value = null
    }
}
