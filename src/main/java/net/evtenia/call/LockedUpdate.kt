/*
 * Sets the locked flag from the message with a matching note; a missing or non-boolean locked
 * reads as false, meaning unlocked.
 */
package net.evtenia.call

import org.json.JSONObject

internal class LockedUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val optBoolean = message.optBoolean("locked")
        return it.copy(
            locked = optBoolean,
            note = if (message.optBoolean("locked")) "The meeting is locked" else "The meeting is unlocked"
        )
    }
}
