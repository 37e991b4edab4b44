package net.evtenia.call

import org.json.JSONObject

/** Ends the call locally when the meeting has been ended. */
private class MeetingEndedNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Falls back to "the host" when the message has no by field.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        phase = Meetings.Phase.Ended,
        note = "The meeting was ended by ${m.optString("by", "the host")}"
    )
}
