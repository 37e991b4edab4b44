package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

/** Cancel action: closes the date picker unchanged. */
internal class ScheduleDatePickDismiss(
    private val pickDate: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Only the flag is cleared; startMs keeps its value.
        pickDate.value = false
    }
}
