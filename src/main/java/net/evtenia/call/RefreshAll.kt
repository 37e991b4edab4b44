/*
 * A callable that reloads the profile, the contacts and the call history in one coroutine on the
 * activity's lifecycle scope.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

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
        // Reloads the profile, the contacts and the call history in turn.
        activity.lifecycleScope.launch {
            // The steps run one after another in a single coroutine, so contacts load only after
            // refreshMe returns.
            refreshMe(activity, me, missed)
            refreshContacts(activity, contacts, loading)
            refreshCalls(activity, callsFilter, calls)
        }
    }
}

