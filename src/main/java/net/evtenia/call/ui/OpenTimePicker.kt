/*
 * Callback that sets the shared time-picker flag to true.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class OpenTimePicker(private val pickTimeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { pickTimeState.value = true }
}
