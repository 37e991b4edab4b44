package net.evtenia.call

import org.json.JSONObject

/** Shows a non-fatal meeting message. */
private class MessageNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Only the toast changes; the phase stays, unlike the refusal and password notices.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(note = m.optString("msg"))
}
