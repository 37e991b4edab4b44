/*
 * Callback that sets the repeat-menu flag to true; CloseRepeatMenu clears it.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class OpenRepeatMenu(private val repeatMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { repeatMenuState.value = true }
}
