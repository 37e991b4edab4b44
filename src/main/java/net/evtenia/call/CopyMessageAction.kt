package net.evtenia.call

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast

/**
 * Copies a message text to the clipboard.
 */
internal class CopyMessageAction(
    private val activity: ChatActivity,
) : (String) -> Unit {

    override fun invoke(text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This replaces any existing primary clip; the label describes the clip and is not part of
        // the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
        // Android 13 and later show their own clipboard confirmation.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(activity, "Copied", Toast.LENGTH_SHORT).show()
        }
    }
}
