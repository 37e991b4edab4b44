/*
 * Drops every lobby entry with a matching lid and keeps the rest in order.
 */
package net.evtenia.call

/** Removes one lobby knock. */
internal class RemoveKnock(private val lid: String) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(
        lobby = s.lobby.filterNot { it.lid == lid }
    )
}
