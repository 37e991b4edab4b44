/*
 * Reports the chat's peer through Api.report in the activity's lifecycle scope. On success it
 * shows a toast and closes the chat; on failure it stores the error message in the shared error
 * state.
 */
package net.evtenia.call

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

internal class ReportLambda(private val activity: ChatActivity, private val uid: Long, private val error: MutableState<String?>) : (String, String) -> Unit {
    override fun invoke(r: String, d: String) {
        activity.lifecycleScope.launch {
            runCatching { Api.report(uid, r, d, true) }
                .onSuccess { Toast.makeText(activity, "Reported and blocked — they can no longer call or message you.", Toast.LENGTH_LONG).show(); activity.finish() }
                .onFailure { error.value = it.message }
        }
    }
}
