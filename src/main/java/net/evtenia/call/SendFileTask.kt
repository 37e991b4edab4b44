package net.evtenia.call

import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Uploads the file and posts it as a chat message, over the socket if possible,
 * otherwise over HTTP. The pending label is always removed afterwards.
 */
internal suspend fun sendFileTask(
    activity: ChatActivity,
    uid: Long,
    uri: Uri,
    pendingLabel: String,
    errorState: MutableState<String?>,
    uploadingState: MutableState<List<String>>,
) {
    try {
        val uploaded = Api.upload(activity, uid, uri)
        // A false result falls back to HTTP below; the nanoTime-based "tmp" value is sent only
        // over the socket.
        val sentOverSocket = Signal.send(
            JSONObject().put("t", "chat.send").put("to", uid)
                .put("file", uploaded.optString("id"))
                .put("body", uploaded.optString("name"))
                .put("tmp", "f" + System.nanoTime())
        )
        if (!sentOverSocket) {
            Api.post("/api/messages/" + uid, JSONObject().put("file", uploaded.optString("id"))
                .put("body", uploaded.optString("name")))
        }
    } catch (e: Exception) {
        errorState.value = e.message ?: "Could not send that file."
    } finally {
        // Runs after success or failure, so the label never stays in the list.
        uploadingState.value = uploadingState.value - pendingLabel
    }
}
