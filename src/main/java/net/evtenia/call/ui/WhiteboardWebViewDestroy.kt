/*
 * Release hook that destroys the WebView it is handed.
 */
package net.evtenia.call.ui

import android.webkit.WebView

internal object WhiteboardWebViewDestroy : (WebView) -> Unit {
    override fun invoke(view: WebView) {
        view.destroy()
    }
}
