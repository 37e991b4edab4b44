package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class NewCallSheetQueryChange(
    private val qState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Stores each edit as given, including the empty string.
        setNewCallQuery(qState, it)
    }
}
