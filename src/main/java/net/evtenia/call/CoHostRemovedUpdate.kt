/*
 * Sets the local participant's role to member and notes who removed co-host; a null me stays null.
 */
package net.evtenia.call

import org.json.JSONObject

internal class CoHostRemovedUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val me = it.me
        return it.copy(
            me = me?.copy(role = "member"),
            note = message.optString("by") + " removed your co-host role"
        )
    }
}
