/*
 * Forwards each picked document URI, unchanged, to the shared file-sending helper along with this
 * chat's state.
 */
package net.evtenia.call

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Sends a picked document to the chat.
 */
internal class PickDocCallback(
    private val activity: ChatActivity,
    private val uploadingState: MutableState<List<String>>,
    private val errorState: MutableState<String?>,
    private val uid: Long,
) : (Uri) -> Unit {

    override fun invoke(uri: Uri) {
        // The media picker makes the identical call, so both kinds of file take one send path.
        ChatActivityHelpers.sendFile(activity, uploadingState, errorState, uid, uri)
    }
}
