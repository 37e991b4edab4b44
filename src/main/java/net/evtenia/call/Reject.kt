/*
 * Declines a call: stops ringing, sends call.reject when the signal link is online, otherwise
 * tries the API and ignores its failure, then forgets the call and dismisses its unanswered
 * incoming screen.
 */
package net.evtenia.call

import org.json.JSONObject

internal suspend fun runReject(callId: String) {
    val c = Calls.app
    Notifications.stopRinging(c, callId)
    if (Signal.state.value == Signal.State.Online) {
        Signal.send(JSONObject().put("t", "call.reject").put("callId", callId)
            .put("reason", "declined"))
    } else {
        runCatching { Api.reject(callId) }
    }
    Calls.incoming.remove(callId)
    if (Calls.ui.value.id == callId && Calls.ui.value.phase == Calls.Phase.Incoming) Calls.idle()
}
