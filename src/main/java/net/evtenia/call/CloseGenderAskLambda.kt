/*
 * Callable that sets the shared gender-ask flag to false when invoked.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class CloseGenderAskLambda(
    private val genderAskState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        genderAskState.value = false
    }
}
