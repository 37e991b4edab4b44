package net.evtenia.call

import org.json.JSONObject

internal class CameraAllowUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        // Only camForced is cleared; camOn stays as it was, so the user turns it back on.
        return it.copy(camForced = false, note = message.optString("by") + " lets you turn your camera on")
    }
}
