/*
 * Lazy-list header item that shows the participant count, taken from the member list fixed at
 * construction.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.evtenia.call.Meetings

internal class MeetPeopleHeader(private val everyone: List<Meetings.Member>) {
    @Composable
    operator fun invoke(
        `$this$item`: LazyItemScope
    ) {
        // For example, a list of three members renders Participants (3).
        Text(
            "Participants (${everyone.size})",
            style = MaterialTheme.typography.titleMedium
        )
    }
}
