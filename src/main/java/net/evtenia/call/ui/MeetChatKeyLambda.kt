package net.evtenia.call.ui

import net.evtenia.call.Meetings

/**
 * Maps an item index of the chat list to the key of that line.
 */
class MeetChatKeyLambda(
    private val key: (Meetings.Line) -> Any,
    private val items: List<Meetings.Line>,
) : (Int) -> Any {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
