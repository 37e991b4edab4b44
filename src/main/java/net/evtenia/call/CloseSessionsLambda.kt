/*
 * Callable that sets the shared sessions-open flag to false each time it is invoked.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class CloseSessionsLambda(
    private val sessionsOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sessionsOpenState.value = false
    }
}
