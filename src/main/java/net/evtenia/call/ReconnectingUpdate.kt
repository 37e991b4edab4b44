/*
 * Only sets the reconnecting note; all other state stays as it was.
 */
package net.evtenia.call

internal object ReconnectingUpdate : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(note = "Reconnecting…")
    }
}
