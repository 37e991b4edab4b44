package net.evtenia.call

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

object ChatActivityHelpers {
    // Имя файла берётся из провайдера; если не удалось — "file".
    fun sendFile(activity: ChatActivity, uploading: MutableState<List<String>>, error: MutableState<String?>, uid: Long, uri: Uri) {
        // A failed query or an empty cursor also leads to the "file" fallback.
        val filename = runCatching {
            activity.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: "file"
        // The name is listed before the upload starts and stays listed while it runs.
        uploading.value = uploading.value + filename
        error.value = null
        activity.lifecycleScope.launch { sendFileTask(activity, uid, uri, filename, error, uploading) }
    }
}

// Отметка себя прочитавшим диалог до последнего сообщения собеседника.
internal fun markRead(msgs: MutableState<List<Msg>>, uid: Long, conv: MutableState<String>) {
    // The read mark goes up to the newest message from the peer. If the feed has none
    // from them yet, nothing is sent.
    msgs.value.lastOrNull { it.from == uid }?.let { last ->
        Signal.send(JSONObject().put("t", "chat.read").put("conv", conv.value).put("upto", last.id))
    }
}
