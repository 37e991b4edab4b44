/*
 * Callback that sets the shared date-picker flag to true.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class OpenDatePicker(private val pickDateState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { pickDateState.value = true }
}
