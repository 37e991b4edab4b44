/*
 * Maps a list index to the content type of the item there; null passes through.
 */
package net.evtenia.call.ui

internal class MeetingsTabUpcomingType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
