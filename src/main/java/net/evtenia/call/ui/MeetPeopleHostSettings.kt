/*
 * Lazy-list item that holds the HostSettings composable, passing on the meeting Ui state and the
 * mute-all callback unchanged.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.evtenia.call.Meetings

internal class MeetPeopleHostSettings(
    private val ui: Meetings.Ui,
    private val onMuteAll: () -> Unit
) {
    @Composable
    operator fun invoke(
        `$this$item`: LazyItemScope
    ) {
        HostSettings(
            ui,
            onMuteAll
        )
    }
}
