package net.evtenia.call

import androidx.compose.runtime.MutableState

/**
 * Stores the filter exactly as given, with no trimming or checking.
 */
internal class MainActivityApp21_18_1(private val callsFilter: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        callsFilter.value = it
    }
}
