package net.evtenia.call.ui

import net.evtenia.call.Meetings

/**
 * Key of a chat line in the chat list: the line's id.
 */
internal object MeetChatLineId : (Meetings.Line) -> Any {
    /**
     * Line ids must be unique, because the lazy list throws on duplicate keys.
     */
    override fun invoke(line: Meetings.Line): Any = line.id
}
