/*
 * Mutes the mic during an interruption and restores its earlier state afterwards, updating the
 * track, the UI and the peer; it does nothing when no call is busy.
 */
package net.evtenia.call

import org.json.JSONObject

/** Coupe le micro pendant une interruption, puis rétablit l'état d'avant. */
internal suspend fun runInterrupt(on: Boolean) {
    if (!Calls.busy) return
    if (on) {
        Calls.micBefore = Calls.ui.value.micOn
        Calls.audioTrack?.setEnabled(false)
        Calls.set { it.copy(micOn = false) }
        Calls.state(JSONObject().put("muted", true))
    } else {
        // Restores the value that the on branch saved.
        Calls.audioTrack?.setEnabled(Calls.micBefore)
        Calls.set { it.copy(micOn = Calls.micBefore) }
        Calls.state(JSONObject().put("muted", !Calls.micBefore))
    }
}
