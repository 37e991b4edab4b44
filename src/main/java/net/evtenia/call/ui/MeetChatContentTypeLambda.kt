package net.evtenia.call.ui

import net.evtenia.call.Meetings

/**
 * Maps an item index of the chat list to the content type of that line.
 */
class MeetChatContentTypeLambda(
    private val contentType: (Meetings.Line) -> Any?,
    private val items: List<Meetings.Line>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
