/*
 * Ties signal collection to the activity lifecycle by handing all the shared Compose states to
 * collectSignals; the call suspends until the lifecycle is destroyed.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import org.json.JSONObject

/** Keep signalling and call state in sync while the activity is started. */
internal suspend fun MainActivity.observeSignals(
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
) = repeatOnLifecycle(Lifecycle.State.STARTED) {
    // This block restarts each time the activity reaches STARTED and is cancelled when it falls
    // below STARTED, so collection pauses while the activity is stopped.
    collectSignals(notif, media, fullScreen, me, missed, contacts, loading, callsFilter, calls, results, invited)
}
