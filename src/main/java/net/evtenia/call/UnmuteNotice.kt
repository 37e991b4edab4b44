package net.evtenia.call

import org.json.JSONObject

/** Shows that local speaking permission may be restored. */
private class UnmuteNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Only muted is cleared; micOn stays as it was, so the mic is not reopened.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        note = "${m.optString("by")} lets you speak again",
        forcedMute = false
    )
}
