/*
 * Key function that identifies each grid tile by its pid.
 */
package net.evtenia.call.ui

internal object GridTileKey : Function1<Tile, Any?> {
    override fun invoke(tile: Tile): Any = tile.pid
}
