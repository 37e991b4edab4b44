/*
 * replace the notes in the Ui state with the given JSON string
 */
package net.evtenia.call

internal class SetNotes(private val json: String) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(notes = json)
}
