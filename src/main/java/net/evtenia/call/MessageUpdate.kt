/*
 * Shows the message's msg text as the note, leaving other state unchanged.
 */
package net.evtenia.call

import org.json.JSONObject

internal class MessageUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(note = message.optString("msg"))
    }
}
