/*
 * append a chat line, dropping any older line with the same id, and keep only the last 300
 */
package net.evtenia.call

internal class AppendLineToUi(private val line: Meetings.Line) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * unread goes up only for lines that are not ours while the meeting is not visible
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(chat = (it.chat.filterNot { c -> c.id == line.id } + line).takeLast(300), unread = if (!Meetings.visible && !line.mine) it.unread + 1 else it.unread)
}
