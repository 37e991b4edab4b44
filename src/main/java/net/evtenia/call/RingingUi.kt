/*
 * Moves the call to Ringing under the given id; the note depends on the message's notified flag.
 */
package net.evtenia.call

import org.json.JSONObject

internal class RingingUi(
    private val id: String,
    private val msg: JSONObject,
) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui =
        it.copy(phase = Calls.Phase.Ringing, id = id,
            note = if (msg.optBoolean("notified")) "Ringing their phone…" else "Ringing…")
}
