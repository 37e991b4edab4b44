package net.evtenia.call.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import net.evtenia.call.Meetings

// Badge content: the unread chat count
@Composable internal fun RowScope.UnreadBadge(u: Meetings.Ui) { Text("${u.unread}") }
