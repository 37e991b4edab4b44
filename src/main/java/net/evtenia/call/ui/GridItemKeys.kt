/*
 * Turns a per-tile key function into an index-based one by looking up items[index].
 */
package net.evtenia.call.ui

internal class GridItemKeys(
    private val key: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
