/*
 * Replaces permissions parsed from the perms object; moderators get an empty note, other
 * participants hear the host changed them.
 */
package net.evtenia.call

import org.json.JSONObject

internal class PermsUpdate(private val message: JSONObject) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val perms = Meetings.perms(message.optJSONObject("perms"))
        return it.copy(perms = perms, note = if (it.mod) "" else "The host changed what participants can do")
    }
}
