package net.evtenia.call

import androidx.compose.runtime.MutableState

/** Reloads the profile, the contacts and the call history in turn. */
private suspend fun refreshAll(
    activity: MainActivity,
    me: MutableState<Me?>,
    missed: MutableState<Int>,
    contacts: MutableState<List<Person>?>,
    loading: MutableState<Boolean>,
    callsFilter: MutableState<String>,
    calls: MutableState<List<CallLog>?>,
) {
    // Run in sequence: each suspend call returns before the next one starts.
    activity.refreshMe(me, missed)
    activity.refreshContacts(contacts, loading)
    activity.refreshCalls(callsFilter, calls)
}
