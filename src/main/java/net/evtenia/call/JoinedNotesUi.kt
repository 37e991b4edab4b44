/*
 * Replaces only the notes field, using the string given at construction.
 */
package net.evtenia.call

private class JoinedNotesUi(private val notesIn: String) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(notes = notesIn)
}
