/*
 * Renders a centered lazy-list row for the peer, showing a loading text or a greeting.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import net.evtenia.call.Person

internal class PeerSubtitleItem(val loading: Boolean, val peer: Person) {
    @Composable
    fun invoke(it: LazyItemScope) {
        // substringBefore(' ') keeps the text before the first space, so "first last" gives
        // "first". If there is no space, the whole display is kept.
        val s = if (loading) "Loading…" else "Say hello to ${peer.display.substringBefore(' ')} 👋"
        Text(s, Modifier.fillMaxWidth().padding(top = 40.dp), color = Brand.muted, textAlign = TextAlign.Center)
    }
}
