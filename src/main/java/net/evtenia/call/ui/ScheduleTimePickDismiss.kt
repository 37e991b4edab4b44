package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

/** Cancel action: closes the time picker unchanged. */
internal class ScheduleTimePickDismiss(
    private val pickTime: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only the flag is cleared; startMs keeps its value.
     */
    override fun invoke() {
        pickTime.value = false
    }
}
