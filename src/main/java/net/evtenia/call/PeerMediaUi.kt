/*
 * Updates the peer's muted and camera-off flags only for keys present in the JSON; absent keys
 * keep their prior values.
 */
package net.evtenia.call

import org.json.JSONObject

internal class PeerMediaUi(private val s: JSONObject) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui =
        it.copy(peerMuted = if (s.has("muted")) s.optBoolean("muted") else it.peerMuted,
            peerCamOff = if (s.has("camOff")) s.optBoolean("camOff") else it.peerCamOff)
}
