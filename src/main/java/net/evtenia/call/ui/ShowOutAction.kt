/*
 * A click handler that sets the shared out flag to true, the counterpart of HideOutAction.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ShowOutAction(
    private val out: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        out.value = true
    }
}
