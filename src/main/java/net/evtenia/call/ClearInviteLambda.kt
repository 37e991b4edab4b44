/*
 * Callable that resets the shared room-and-text invite pair state to null when invoked.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class ClearInviteLambda(
    private val inviteState: MutableState<Pair<Room, String?>?>,
) : () -> Unit {
    override fun invoke() {
        inviteState.value = null
    }
}
