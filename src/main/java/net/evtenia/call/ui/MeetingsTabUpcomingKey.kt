/*
 * Maps a list index to the key of the item at that position.
 */
package net.evtenia.call.ui

internal class MeetingsTabUpcomingKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(this.items[index])
}
