/*
 * Builds the board WebView with JavaScript and DOM storage on, exposes the message handler as
 * AlphaBoardHost, loads the saved server's board page, and keeps the view in holder slot 0.
 */
package net.evtenia.call.ui

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import net.evtenia.call.Api

internal class WhiteboardWebViewFactory(
    private val holder: Array<WebView?>,
    private val ready: MutableState<Boolean>,
) : (Context) -> WebView {
    override fun invoke(context: Context): WebView {
        val wv = WebView(context)
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.addJavascriptInterface(WhiteboardMessageHandler(ready), "AlphaBoardHost")
        wv.loadUrl("https://${Api.prefs.server}/board/")
        holder[0] = wv
        return wv
    }
}
