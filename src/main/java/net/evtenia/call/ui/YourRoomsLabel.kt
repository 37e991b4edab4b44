/*
 * Shows the "Your rooms" section heading with the size of the given list, for example "Your rooms
 * · 2".
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.evtenia.call.Room

@Composable
internal fun LazyItemScope.YourRoomsLabel(
    other: List<Room>,
) {
    SectionLabel("Your rooms · ${other.size}")
}
