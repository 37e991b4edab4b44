/*
 * Replaces the shared notes with the given text, records the by field as their author, and
 * announces the update.
 */
package net.evtenia.call

import org.json.JSONObject

internal class NotesUpdate(private val message: JSONObject, private val text: String) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val by = message.optString("by")
        return it.copy(
            notes = text,
            notesBy = by,
            note = message.optString("by") + " updated the notes"
        )
    }
}
