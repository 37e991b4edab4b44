/*
 * Invoking it writes "call" into the shared sheet state, so composables reading that state
 * recompose.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

/** Opens the new-call sheet. */
internal class OpenCallSheet(
    private val newSheet: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        newSheet.value = "call"
    }
}
