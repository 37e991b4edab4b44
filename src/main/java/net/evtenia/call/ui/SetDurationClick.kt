/*
 * Click callback that stores its fixed duration d into the shared duration state.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableIntState

private class SetDurationClick(private val d: Int, private val durationState: MutableIntState) : () -> Unit {
    override fun invoke() {
        durationState.intValue = d
    }
}
