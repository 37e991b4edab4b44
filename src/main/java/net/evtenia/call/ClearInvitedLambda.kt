/*
 * Callable that resets the shared invited JSON state to null, the same effect as
 * DismissInvitedLambda.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ClearInvitedLambda(
    private val invitedState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        invitedState.value = null
    }
}
