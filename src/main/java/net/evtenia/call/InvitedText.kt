package net.evtenia.call

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Invite text: who invites, the room's name and how many people are inside. */
internal class InvitedText(private val invite: JSONObject, private val room: Room) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // "Someone" shows only when "from" is absent; a missing display gives an empty name
        // instead.
        val host = invite.optJSONObject("from")?.optString("display")
        // A count of zero or less adds nothing; 3 gives " · 3 inside".
        val inside = if (room.people > 0) " · ${room.people} inside" else ""
        Text("${host ?: "Someone"} invites you to \u201c${room.name}\u201d$inside")
    }
}
