/*
 * Ui update that notes that only hosts may share here.
 */
package net.evtenia.call

internal data object ShareHostOnly : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(u: Meetings.Ui) =
        u.copy(note = "Only hosts can share their screen in this meeting.")
}
