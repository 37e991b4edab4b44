/*
 * Sets the spotlight to the message's pid, which reads as 0 when absent.
 */
package net.evtenia.call

import org.json.JSONObject

internal class SpotlightUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val optLong = message.optLong("pid")
        return it.copy(
        spotlight = optLong,
        note = if (message.optLong(
                "pid"
            ) != 0L && message.has("by")
        ) message.optString("by") + " turned on a spotlight" else it.note
    )
    }
}
