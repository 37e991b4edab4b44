/*
 * Renders one recent-rooms row from a mixed item list; the tap action is null, so these rows never
 * set any confirmation state.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.evtenia.call.Room

internal class MeetingsTabRecentItem(
    private val items: List<Any>,
    private val x: HomeExtras
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the item here is not a Room.
        val room = items[index] as Room
        RoomRow(room, x, null)
    }
}
