package net.evtenia.call

import org.json.JSONObject

/** Ends the call locally after removal from the meeting. */
private class RemovedNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Only phase and toast change; roster, lobby and local member are left as they were.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        phase = Meetings.Phase.Ended,
        note = "${m.optString("by")} removed you from the meeting"
    )
}
