package net.evtenia.call.ui

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.webrtc.EglBase

/**
 * Item content for the meeting grid's lazy list: draws the tile at the given slot
 * at a fixed width and the full height of the list.
 */
internal class GridItemContent(
    private val items: List<Tile>,
    private val egl: EglBase,
    private val front: Boolean,
    private val reactions: List<Trembling>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, slot: Int) {
        val tile = items[slot]
        // Every tile gets the same fixed 96dp width and fills the list's full height. The slot
        // must be a valid index into items.
        TileView(tile, egl, front, false, reactions, Modifier.width(96.dp).fillMaxHeight())
    }
}
