package net.evtenia.call

import androidx.compose.runtime.MutableState

/**
 * Every edit replaces the whole query, including with an empty string.
 */
internal class MainActivityApp21_17_1(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        query.value = it
    }
}
