package net.evtenia.call

import org.json.JSONObject

/** Ends the call when the join is refused. */
private class JoinRefused(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Without a msg field the toast falls back to a generic refusal.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        phase = Meetings.Phase.Ended,
        note = m.optString("msg", "You could not join.")
    )
}
