/*
 * Shows the "Upcoming" section heading with the list's size, for example "Upcoming · 3".
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.evtenia.call.Room

@Composable
internal fun LazyItemScope.MeetingsTabUpcomingLabel(
    upcoming: List<Room>,
) {
    SectionLabel("Upcoming · ${upcoming.size}")
}
