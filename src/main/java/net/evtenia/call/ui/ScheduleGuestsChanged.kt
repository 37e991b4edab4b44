/*
 * Acts as a (Boolean) -> Unit callback that writes each received value into guests.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class ScheduleGuestsChanged(
    private val guests: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        guests.value = it
    }
}
