/*
 * Callable that resets the invited JSON state to null, exactly as ClearInvitedLambda does.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class DismissInvitedLambda(
    private val invitedState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        invitedState.value = null
    }
}
