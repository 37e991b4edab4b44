/*
 * Replaces the call UI with a new Incoming state built from the call id, media and peer JSON,
 * dropping all prior fields; a blank or "null" avatar string becomes null.
 */
package net.evtenia.call

import org.json.JSONObject

/* ---- inbound (peer rang) ---- */

internal class IncomingCallUi(
    private val id: String,
    private val media: String,
    private val f: JSONObject,
    private val name: String,
) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui {
        val avatar = f.optString("avatar").takeIf { it.isNotBlank() && it != "null" }
        return Calls.Ui(phase = Calls.Phase.Incoming, id = id, media = media, false,
            peerId = f.optLong("id"), peerName = name, peerAvatar = avatar,
            note = if (media == "video") "Incoming video call" else "Incoming voice call")
    }
}
