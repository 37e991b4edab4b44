package net.evtenia.call

import org.json.JSONObject

/** Flags a member with its reasons and shows them as a toast. */
private class AddFlag(private val m: JSONObject, private val why: List<String>) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Flagging the same pid again overwrites its earlier reasons in the flagged map.
     */
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(
        note = "⚠ ${m.optString("name")}: ${why.joinToString(", ")}",
        flagged = s.flagged + (m.optLong("pid") to why)
    )
}
