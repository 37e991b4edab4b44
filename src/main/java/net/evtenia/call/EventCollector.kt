/*
 * Turns events from Signal.events into Compose state for the chat with uid: new messages, read
 * receipts, deletions, typing, presence and errors. collectEvents suspends for as long as the flow
 * emits, so it needs its own coroutine. Each event is dispatched on its "t" field, and unknown
 * types are ignored. The message, status and deletion branches filter by the conversation id held
 * in convState.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class EventCollector(
    private val uid: Long,
    private val scope: CoroutineScope,
    private val myId: Long,
    private val convState: MutableState<String>,
    private val msgsState: MutableState<List<Msg>>,
    private val typingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val presenceState: MutableState<String>
) {
    suspend fun collectEvents() {
        Signal.events.collect { e: JSONObject ->
            when (e.optString("t")) {
                "chat.msg" -> {
                    val m = e.optJSONObject("msg") ?: return@collect
                    // Skip messages of other conversations once the conversation id is known
                    if (m.optString("conv") != convState.value && convState.value.isNotEmpty()) return@collect
                    val message = Msg.from(m)
                    // Only messages between the peer and this user are kept, and an id already in
                    // the list is not added again.
                    if (message.from == uid || message.from == myId) {
                        if (msgsState.value.none { it.id == message.id })
                            msgsState.value = msgsState.value + message
                        
                        // A message from the peer clears the typing flag and marks the list read
                        // via markRead.
                        if (message.from == uid) {
                            typingState.value = false
                            markRead(msgsState, uid, convState)
                        }
                    }
                }
                "chat.status" -> {
                    // Unlike chat.msg, this check also drops events while convState is still
                    // empty, unless the event's conv is empty too.
                    if (e.optString("conv") != convState.value) return@collect
                    if (e.optString("field") == "read") {
                        val upto = e.optLong("upto")
                        // Only own messages up to and including upto become read; with upto 7, own
                        // ids 5 and 7 are flagged but 8 is not.
                        msgsState.value = msgsState.value.map { m ->
                            if (m.from == myId && m.id <= upto) m.copy(read = true) else m
                        }
                    }
                }
                "chat.deleted" -> {
                    if (e.optString("conv") != convState.value) return@collect
                    val id = e.optLong("id")
                    // A deleted message stays in the list, flagged and with its body emptied.
                    msgsState.value = msgsState.value.map { m ->
                        if (m.id == id) m.copy(deleted = true, body = "") else m
                    }
                }
                "chat.typing" -> {
                    if (e.optLong("from") == uid) {
                        typingState.value = true
                        // Each typing event launches its own TypingResetTask on scope.
                        scope.launch { TypingResetTask(typingState).run() }
                    }
                }
                "presence" -> {
                    if (e.optLong("id") == uid) {
                        presenceState.value = e.optString("presence")
                    }
                }
                "chat.error" -> {
                    // Any chat.error text replaces the current error, whatever its conversation.
                    errorState.value = e.optString("msg")
                }
            }
        }
    }
}
