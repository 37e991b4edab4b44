/*
 * Renders one recent-call row with the avatar, the name, a direction icon with a summary, the
 * start time and a media icon. A tap calls the peer back with the same media. A long press toggles
 * the shared confirmation state, which the delete and dismiss actions also clear.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallMade
import androidx.compose.material.icons.rounded.CallMissed
import androidx.compose.material.icons.rounded.CallReceived
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.evtenia.call.CallLog
import net.evtenia.call.Person

internal class RecentsTabItemContent(
    private val c: CallLog,
    private val onCall: (Person, String) -> Unit,
    private val confirm: MutableState<CallLog?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // A missed call overrides the direction, so it gets the error colour and the missed icon
        // even if it was outgoing.
        val missed = c.missed
        val dirCol = if (missed) Brand.err else Brand.ink
        // The outer padding sits outside the clip and background, which leaves gaps between the
        // cards. The inner padding comes after the click handler, so the whole card responds to
        // touches.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .combinedClickable(
                    onClick = { onCall(c.peer, c.media) },
                    onLongClick = {
                        if (confirm.value == null) {
                            // The long press sets this entry only when nothing is pending. If any
                            // entry is pending, even one from another row, the press just clears
                            // it.
                            confirm.value = c
                        } else {
                            confirm.value = null
                        }
                    },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(name = c.peer.display, avatar = c.peer.avatar, size = 44.dp, gender = c.peer.gender)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the leftover width to the name column, so long names are ellipsized
            // instead of pushing the time off the row.
            Column(Modifier.weight(1f)) {
                Text(c.peer.display, style = MaterialTheme.typography.titleSmall, color = dirCol, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Any direction other than exactly "out" counts as received; for example, "in"
                    // or an unexpected string shows the received arrow.
                    val dirIcon = when { missed -> Icons.Rounded.CallMissed; c.direction == "out" -> Icons.Rounded.CallMade; else -> Icons.Rounded.CallReceived }
                    val dirTint = when { missed -> Brand.err; c.direction == "out" -> Brand.indigo; else -> Brand.ok }
                    Icon(dirIcon, null, tint = dirTint, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(5.dp))
                    Text(callText(c), style = MaterialTheme.typography.bodySmall, color = Brand.muted)
                }
            }
            Text(time(c.started), style = MaterialTheme.typography.bodySmall, color = Brand.faint)
            Spacer(Modifier.width(10.dp))
            // Only the exact value "audio" shows the phone icon; every other value shows the
            // camera.
            Icon(if (c.media == "audio") Icons.Rounded.Call else Icons.Rounded.Videocam, null, tint = Brand.indigo, modifier = Modifier.size(20.dp))
        }
    }
}
