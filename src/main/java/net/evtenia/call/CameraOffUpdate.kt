package net.evtenia.call

import org.json.JSONObject

internal class CameraOffUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        // The camera is always turned off. camForced is set only for a personal order, not when "all"
        // is true.
        val notAll = !message.optBoolean("all")
        return it.copy(
            camOn = false,
            camForced = notAll,
            note = if (message.optBoolean("all")) message.optString("by") + " turned cameras off for everyone" else message.optString(
                "by"
            ) + " turned your camera off"
        )
    }
}
