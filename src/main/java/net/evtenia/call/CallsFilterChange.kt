/*
 * Callback that writes each new calls-filter text into shared Compose state.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class CallsFilterChange(private val callsFilter: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        callsFilter.value = it
    }
}
