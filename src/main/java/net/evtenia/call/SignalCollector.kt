package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Signalling → UI state.
 * presence.self / presence update own and contacts' presence; call.missed / call.ended
 * refresh call history and own profile; chat events refresh contacts.
 */
internal class SignalCollector(
    private val activity: MainActivity,
    private val me: MutableState<Me?>,
    private val contacts: MutableState<List<Person>>,
    private val results: MutableState<List<Person>>,
    private val callsFilter: MutableState<String>,
    private val calls: MutableState<List<CallLog>>,
    private val missed: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val invited: MutableState<JSONObject?>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        // Events with a missing or unknown "t" match no branch and are ignored.
        when (value.optString("t")) {
            "presence.self" -> me.value = me.value?.copy(
                presence = value.optString("chosen", value.optString("presence")),
            )
            "presence" -> {
                val id = value.optLong("id"); val p = value.optString("presence")
                val st = value.optString("status")
                contacts.value = contacts.value.map { if (it.id == id) it.copy(presence = p, status = st) else it }
                results.value = results.value.map { if (it.id == id) it.copy(presence = p) else it }
            }
            "call.missed", "call.ended" -> {
                // The missed count is updated alongside own profile, so a missed or ended call
                // reloads both the history and the profile.
                refreshCalls(activity, callsFilter, calls)
                refreshMe(activity, me, missed)
            }
            // hello carries the current Me: persist it to prefs and apply it.
            "hello" -> value.optJSONObject("me")?.let {
                activity.prefs.meJson = it.toString()
                // Me.from reads the same object that was just stored, so prefs and the UI hold the
                // same profile.
                me.value = Me.from(it)
            }
            // a room invite: hand it to the UI.
            "room.invited" -> invited.value = value
            // a chat changed: refresh contacts.
            "chat.msg", "chat.deleted", "chat.status" -> refreshContacts(activity, contacts, loading)
        }
    }
}
