/*
 * Renders one row of the other-rooms lazy section from a mixed item list; tapping a row stores its
 * room in the shared confirmation state read by the confirm and clear actions.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import net.evtenia.call.Room

internal class MeetingsTabOtherItem(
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
        // remember keyed on room keeps the same tap lambda across recompositions until a different
        // room lands at this index.
        RoomRow(room, x, remember(room) { { confirmState.value = room } })
    }
}
