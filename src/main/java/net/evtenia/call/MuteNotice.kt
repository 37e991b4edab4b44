/*
 * Turns a mute message into a state update that names who muted the local member.
 */
package net.evtenia.call

import org.json.JSONObject

/** Shows who muted the local member. */
private class MuteNotice(private val m: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * forcedMute stays set until the unmute update clears it, and that update leaves micOn off.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        note = "${m.optString("by")} muted you",
        micOn = false,
        forcedMute = true
    )
}
