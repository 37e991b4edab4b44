/*
 * A callable that deletes one call-log entry through Api, then reloads the call list.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeleteCall(
    private val activity: MainActivity,
    private val callsFilter: MutableState<String>,
    private val calls: MutableState<List<CallLog>>
) : (CallLog) -> Unit {
    override fun invoke(c: CallLog) {
        activity.lifecycleScope.launch {
            // Failures are swallowed, so the list reloads even if the delete failed.
            runCatching { Api.deleteCall(c.id) }
            refreshCalls(activity, callsFilter, calls)
        }
    }
}
