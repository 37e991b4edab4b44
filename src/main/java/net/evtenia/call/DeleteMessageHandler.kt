/*
 * Deletes a message through the API in a coroutine on the activity's lifecycle scope, so the
 * request runs off the caller and ends with the activity.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeleteMessageHandler(
    private val activity: ChatActivity,
    private val errorState: MutableState<String?>
) : (Msg) -> Unit {
    override fun invoke(m: Msg) {
        activity.lifecycleScope.launch {
            try {
                Api.deleteMessage(m.id)
            } catch (e: Throwable) {
                // A failed delete only sets the error text; the message list is not touched here.
                errorState.value = e.message
            }
        }
    }
}
