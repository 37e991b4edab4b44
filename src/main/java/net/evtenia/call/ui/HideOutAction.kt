/*
 * A click handler that sets the shared out flag to false.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class HideOutAction(
    private val out: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        out.value = false
    }
}
