package net.evtenia.call.ui

/**
 * Maps an item index of the meeting grid's lazy list to the content type of that tile.
 */
internal class GridContentTypeLambda(
    private val contentType: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
