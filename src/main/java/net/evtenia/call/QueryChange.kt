/*
 * Text-change callback that writes each new search query into shared state.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class QueryChange(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
