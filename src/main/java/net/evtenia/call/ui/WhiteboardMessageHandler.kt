/*
 * The board page calls this bridge with JSON messages; each known type goes to Meetings, and ready
 * also sets the shared ready state.
 */
package net.evtenia.call.ui

import android.webkit.JavascriptInterface

import androidx.compose.runtime.MutableState

import net.evtenia.call.Meetings

import org.json.JSONObject

// What the board sends up: a snapshot, an op batch, or ready
class WhiteboardMessageHandler internal constructor(
    private val ready: MutableState<Boolean>,
) {
    @JavascriptInterface
    fun post(json: String) {
        // Unparseable JSON is dropped instead of throwing back into the page.
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return
        // A missing or unknown type matches no branch and is ignored.
        when (o.optString("type")) {
            "ready" -> {
                whiteboardSetReady(ready, true)
                Meetings.boardSync()
            }
            "snapshot" -> o.optJSONArray("elements")?.let {
                Meetings.boardSend(it.toString(), true)
            }
            "ops" -> o.optJSONArray("elements")?.let {
                Meetings.boardSend(it.toString(), false)
            }
        }
    }
}
