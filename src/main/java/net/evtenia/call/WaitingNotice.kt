/*
 * Puts the call into the waiting phase and shows the message's msg text as the note.
 */
package net.evtenia.call

import org.json.JSONObject

/** Moves into the waiting state. */
private class WaitingNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(phase = Meetings.Phase.Waiting, note = m.optString("msg"))
}
