package net.evtenia.call

import androidx.compose.runtime.MutableState

/**
 * Binds the state holders once so refreshAll can be passed as a no-argument callback.
 */
class RefreshAll(
    private val activity: MainActivity,
    private val me: MutableState<Me?>,
    private val missed: MutableState<Int>,
    private val contacts: MutableState<List<Person>>,
    private val loading: MutableState<Boolean>,
    private val callsFilter: MutableState<String>,
    private val calls: MutableState<List<CallLog>>
) : () -> Unit {
    override fun invoke() {
        activity.refreshAll(me, missed, contacts, loading, callsFilter, calls)
    }
}
