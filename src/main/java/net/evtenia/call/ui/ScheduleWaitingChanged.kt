/*
 * A (Boolean) -> Unit callback that writes each received value into waiting.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class ScheduleWaitingChanged(
    private val waiting: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        waiting.value = it
    }
}
