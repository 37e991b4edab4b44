/*
 * Renders one chat line as a bubble. It first works out whether the line is own, private or
 * sealed, and those three facts then pick its alignment, colours and labels.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import net.evtenia.call.Meetings

/**
 * Item content for the chat list: one message bubble, aligned to the end for own messages,
 * with the sender's name above other people's messages and a label on private messages.
 */
class MeetChatLineItem(
    private val items: List<Meetings.Line>,
    private val u: Meetings.Ui,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, slot: Int) {
        val line = items[slot]
        // A line is own if it is flagged mine, or if the local participant exists and has this
        // line's pid; when me is null, only the flag counts.
        val mine = line.mine || (u.me != null && line.pid == u.me.pid)
        // Bodies that start with e2e: are never shown raw; a placeholder is shown in their place.
        val sealed = line.body.startsWith("e2e:")
        Column(Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) Text(line.name, color = Brand.muted, style = MaterialTheme.typography.labelSmall)
            // The private check comes first, so an own private message gets the purple bubble
            // rather than indigo.
            Column(Modifier.clip(RoundedCornerShape(14.dp))
                .background(if (line.to != 0L) Color(0xFFF3E8FF)   // DM
                            else if (mine) Brand.indigo else Brand.bg)
                .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.Start) {
                if (line.to != 0L) {
                    // The sender sees the recipient's toName; the receiver sees a generic label.
                    Text(if (mine) "🔒 Private to ${line.toName}" else "🔒 Private to you",
                        color = Color(0xFF7C3AED), style = MaterialTheme.typography.labelSmall)
                }
                // Text is white only on the indigo bubble of an own public message; every other
                // bubble uses ink.
                Text(if (sealed) "🔒 Encrypted message" else line.body,
                    color = if (mine && line.to == 0L) Color.White else Brand.ink)
            }
        }
    }
}
