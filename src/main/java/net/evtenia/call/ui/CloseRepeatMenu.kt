/*
 * Callback that sets the shared repeat-menu flag back to false.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class CloseRepeatMenu(private val repeatMenuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { repeatMenuState.value = false }
}
