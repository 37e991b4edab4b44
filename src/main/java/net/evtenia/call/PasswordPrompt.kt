/*
 * Switches the call into the password phase and shows the message's msg text as the note.
 */
package net.evtenia.call

import org.json.JSONObject

/** Asks for the meeting password. */
private class PasswordPrompt(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        phase = Meetings.Phase.Password,
        note = m.optString("msg")
    )
}
