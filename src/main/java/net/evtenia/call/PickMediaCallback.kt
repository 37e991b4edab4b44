/*
 * Forwards each picked media URI, unchanged, to the shared file-sending helper along with this
 * chat's state.
 */
package net.evtenia.call

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Sends a picked media file to the chat.
 */
internal class PickMediaCallback(
    private val activity: ChatActivity,
    private val uploadingState: MutableState<List<String>>,
    private val errorState: MutableState<String?>,
    private val uid: Long,
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // Same call as the document picker; only the picker that supplies the URI differs.
        ChatActivityHelpers.sendFile(activity, uploadingState, errorState, uid, uri)
    }
}
