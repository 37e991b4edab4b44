/*
 * Sends a chat message to uid over the signalling socket and falls back to the HTTP API when
 * Signal.send returns false. Failures of the fallback are reported through errorState.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class SendMessageHandler(
    private val uid: Long,
    private val activity: ChatActivity,
    private val errorState: MutableState<String?>
) : (String, Long?) -> Unit {
    override fun invoke(text: String, reply: Long?) {
        // Clears the previous error before each attempt, so an old message doesn't outlive a new
        // send.
        errorState.value = null
        val o = JSONObject().put("t", "chat.send").put("to", uid).put("body", text)
            .put("tmp", "a" + System.nanoTime())
        if (reply != null) o.put("reply", reply)
        // Fall back to the HTTP API when the signalling socket can't send
        if (!Signal.send(o)) {
            activity.lifecycleScope.launch {
                try {
                    Api.sendMessage(uid, text, reply)
                } catch (e: Throwable) {
                    errorState.value = e.message
                }
            }
        }
    }
}
