// The meeting screen's small parts that its first-commit pieces (grid, people panel, chat, board) call.
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.evtenia.call.Meetings
import org.webrtc.EglBase

/** A reaction floating over a tile. */
internal typealias Trembling = Meetings.Reaction

/** Whom the meeting chat goes to: a member's pid, 0 = everyone. */
internal val chatTo = mutableStateOf(0L)

internal fun whiteboardSetReady(ready: MutableState<Boolean>, v: Boolean) { ready.value = v }

/** One grid tile: the video (mirrored for my front camera) or the avatar, the name, a raised hand, the last reaction. */
@Composable
internal fun TileView(tile: Tile, egl: EglBase, front: Boolean, big: Boolean, reactions: List<Trembling>, modifier: Modifier) =
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Brand.ink), contentAlignment = Alignment.Center) {
        if (tile.track != null) VideoView(tile.track, egl, Modifier.fillMaxSize(), mirror = tile.me && front)
        else Avatar(tile.name, tile.avatar, if (big) 96.dp else 40.dp)
        Text(tile.name + if (tile.hand) " ✋" else "", Modifier.align(Alignment.BottomStart).padding(6.dp), Color.White,
            style = MaterialTheme.typography.labelSmall, maxLines = 1)
        reactions.lastOrNull { it.pid == tile.pid }?.let { Text(it.emoji, Modifier.align(Alignment.TopEnd).padding(6.dp), fontSize = 24.sp) }
    }

/** The host's controls in the people panel: mute everyone, lower hands, who may chat and draw. */
@Composable
internal fun HostSettings(ui: Meetings.Ui, onMuteAll: () -> Unit) = Column {
    Text("Host settings", style = MaterialTheme.typography.titleMedium)
    Row {
        TextButton(onMuteAll) { Text("Mute everyone") }
        TextButton(HostSettingsLowerAll) { Text("Lower all hands") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Everyone can chat", Modifier.weight(1f)); Switch(ui.perms.chat == "all", HostSettingsChatPerm)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Everyone can share and draw", Modifier.weight(1f)); Switch(ui.perms.share == "all", HostSettingsSharePerm)
    }
    Row(Modifier.toggleable(ui.locked) { Meetings.lock(it) }, verticalAlignment = Alignment.CenterVertically) {
        Text("Lock the meeting", Modifier.weight(1f)); Switch(ui.locked, null)
    }
}
