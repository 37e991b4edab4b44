/*
 * Renders a chat member's name as a lock-prefixed label, adding " (host)" when the member's mod
 * flag is set.
 */
package net.evtenia.call.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.evtenia.call.Meetings

internal class MeetChatMemberLabel(private val p: Meetings.Member) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("🔒 ${p.name}${if (p.mod) " (host)" else ""}")
    }
}
