/*
 * Sends signalling events from Signal.events to a collector. The coroutine-scope variant passes
 * them to CallSignalCollector. The activity variant first updates the permission flags and calls
 * the profile, contacts and call-history refreshes, then passes events to SignalCollector, which
 * updates the Compose states given here.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Does not return while the event flow is still being collected.
 */
internal suspend fun CoroutineScope.collectSignals() { Signal.events.collect(CallSignalCollector(this)) }

internal suspend fun MainActivity.collectSignals(
    notif: MutableState<Boolean>,
    media: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
    me: MutableState<Me?>,
    missed: MutableState<Int>,
    contacts: MutableState<List<Person>>,
    loading: MutableState<Boolean>,
    callsFilter: MutableState<String>,
    calls: MutableState<List<CallLog>>,
    results: MutableState<List<Person>>,
    invited: MutableState<JSONObject?>,
) {
    // Re-read the permission states for the warnings.
    notif.value = notificationsOn()
    media.value = mediaOn()
    fullScreen.value = fullScreenOn()

    // Load own profile, contacts and call history, then follow the signalling events.
    refreshMe(this, me, missed)
    refreshContacts(this, contacts, loading)
    refreshCalls(this, callsFilter, calls)

    // Starts only after the three refresh calls return, and keeps this function suspended for as
    // long as the flow is collected.
    Signal.events.collect(
        SignalCollector(this, me, contacts, results, callsFilter, calls, missed, loading, invited),
    )
}
