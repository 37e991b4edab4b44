package net.evtenia.call.ui

import android.webkit.WebView

import kotlinx.coroutines.flow.FlowCollector
import net.evtenia.call.Meetings

import org.json.JSONObject

// JSONObject.quote escapes the payload into a JS string literal before it is evaluated
internal class WhiteboardSync(
    private val holder: Array<WebView?>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Values emitted before the WebView exists are dropped, not queued.
        val wv = holder[0] ?: return
        // The __snapshot__ marker asks the board for its state and is never applied as an op.
        if (value == Meetings.SNAP)
            wv.evaluateJavascript("window.alphaBoard && alphaBoard.snapshot()", null)
        else
            wv.evaluateJavascript(
                "window.alphaBoard && alphaBoard.apply(${JSONObject.quote(value)})", null)
    }
}
