/*
 * Acts as a (Boolean) -> Unit callback that copies each value into flag.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class ScheduleFlagChanged(
    private val flag: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        flag.value = it
    }
}
