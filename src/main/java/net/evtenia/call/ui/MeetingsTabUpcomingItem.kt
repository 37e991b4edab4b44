/*
 * Renders one upcoming-rooms row from a mixed item list; a tap stores that room in the shared
 * confirmation state.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import net.evtenia.call.Room

// Only rooms the user owns get a tap action.
internal class MeetingsTabUpcomingItem(
    private val items: List<Any>,
    private val x: HomeExtras,
    private val confirmState: MutableState<Room?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if the item at this index is not a Room.
        val room = items[index] as Room
        // For a room that is not mine, null is passed, so no lambda is remembered and the row has
        // no tap handler.
        RoomRow(room, x, if (room.mine) remember(room) { { confirmState.value = room } } else null)
    }
}
