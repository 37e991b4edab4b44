package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reloads my profile (GET /api/me, stored like the hello frame's copy) and its count of unseen missed calls. */
suspend fun refreshMe(activity: MainActivity, me: MutableState<Me?>, missed: MutableState<Int>) {
    val j = runCatching { Api.me() }.getOrNull() ?: return
    val user = j.optJSONObject("user") ?: j
    activity.prefs.meJson = user.toString()
    me.value = Me.from(user)
    missed.value = j.optInt("missed")
}

/** Reloads the contacts; a failure keeps the list as it was. */
suspend fun refreshContacts(activity: MainActivity, contacts: MutableState<List<Person>>, loading: MutableState<Boolean>) {
    loading.value = true
    runCatching { Api.contacts() }.onSuccess { contacts.value = it }
    loading.value = false
}

/** Reloads the call history with the current filter; a failure keeps the list as it was. */
suspend fun refreshCalls(activity: MainActivity, callsFilter: MutableState<String>, calls: MutableState<List<CallLog>>) {
    runCatching { Api.calls(callsFilter.value) }.onSuccess { calls.value = it }
}

/** Loads my signed-in devices into [list]; a failure lands in [err]. */
internal fun loadSessions(scope: CoroutineScope, list: MutableState<List<Api.Session>>, err: MutableState<String?>) {
    scope.launch {
        runCatching { Api.sessions() }
            .onSuccess { list.value = it; err.value = null }
            .onFailure { err.value = it.message ?: "Could not load your devices." }
    }
}
