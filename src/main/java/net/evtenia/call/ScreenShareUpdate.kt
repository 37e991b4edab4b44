/*
 * Only sets a note: with one true it names who stopped your share, otherwise it says only hosts
 * may share.
 */
package net.evtenia.call

import org.json.JSONObject

internal class ScreenShareUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(
            note = if (message.optBoolean(
                    "one"
                )
            ) message.optString("by") + " stopped your screen share" else "Only hosts can share their screen now"
        )
    }
}
