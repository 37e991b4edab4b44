/*
 * Fills a chat's initial Compose state. The contact list supplies the mute flag and gender, then
 * the server supplies the conversation id and messages.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class ChatActivityLoader(private val uid: Long, private val muted: MutableState<Boolean>, private val gender: MutableState<String>, private val conv: MutableState<String>, private val msgs: MutableState<List<Msg>>, private val error: MutableState<String?>, private val loading: MutableState<Boolean>) {
    suspend fun run() {
        // A failed or empty contact lookup leaves muted and gender unchanged.
        runCatching { Api.contacts().find { it.id == uid } }.getOrNull()?.let { muted.value = it.muted; gender.value = it.gender }
        runCatching { Api.get("/api/messages/$uid") }.onSuccess { o ->
            conv.value = o.optString("conv")
            msgs.value = o.optJSONArray("messages").objs().map { Msg.from(it) }
            markRead(msgs, uid, conv)        // mark the loaded messages read
        }.onFailure { error.value = it.message }
        // Runs after either outcome of the message fetch.
        loading.value = false
    }
}
