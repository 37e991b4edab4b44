/*
 * Callable that sets the shared settings flag to false when invoked.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class CloseSettingsLambda(
    private val settingsState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        settingsState.value = false
    }
}
