/*
 * Writes each new query string into the shared state, replacing the previous value.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class NewCallSheetQueryChange(
    private val qState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        qState.value = it
    }
}
