/*
 * Answers a ringing call, moving the shared Calls state from Incoming to Connecting and then
 * negotiating the WebRTC answer. The caller's offer is taken from Calls.incoming and removed from
 * it only after success. Each failure path ends the call with tellServer = false.
 */
package net.evtenia.call

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import org.webrtc.SessionDescription

/**
 * Answers the incoming call.
 *
 * Flow: mark the UI connecting, stop ringing, start the call service,
 * wait for signaling to come online, wait for the caller's offer,
 * build the peer connection, answer, and send call.accept.
 */
class AcceptCall(
    private val callId: String,
    private val media: String,
) {

        suspend fun run() {
            val ui = Calls.ui.value
            // A stale accept, for another call or for one that is no longer ringing, does nothing.
            if (ui.id != callId || ui.phase != Calls.Phase.Incoming) return
            Calls.set(AcceptUiUpdate(media))
            Notifications.stopRinging(Calls.app, callId)
            CallService.start(Calls.app, media == "video")
            try {
                if (!Calls.awaitSignal()) {
                    Calls.end("You are offline — check your connection.", tellServer = false)
                    return
                }
                // The offer may arrive after the user accepts, so Calls.incoming is polled every
                // 100 ms for up to 15 s. A null result means the offer never came.
                val offer = withTimeoutOrNull(15_000) {
                    while (Calls.incoming[callId] == null) delay(100)
                    Calls.incoming[callId]
                }
                if (offer == null) {
                    Calls.end("The call is no longer available.", tellServer = false)
                    return
                }
                Calls.polite = true
                val pc = Calls.newPc() ?: run {
                    Calls.end("Could not answer.", tellServer = false)
                    return
                }
                // The offer is applied before the answer is created, because WebRTC builds an
                // answer against the remote description.
                Calls.setRemote(pc, SessionDescription(SessionDescription.Type.OFFER, offer.optString("sdp")))
                Calls.media(pc, wantVideo = media == "video")
                val answer = Calls.create(pc, offer = false)
                Calls.setLocal(pc, answer)
                Signal.send(
                    JSONObject().put("t", "call.accept").put("callId", callId)
                        .put("sdp", answer.description)
                )
                Calls.ready = true
                // Candidates buffered while ringing are added only now, after pc has its remote
                // description.
                Calls.ringIce.remove(callId)?.forEach { pc.addIceCandidate(it) }
                Calls.flushRemoteIce()
                Calls.safety()
                Calls.incoming.remove(callId)
            } catch (e: Exception) {
                Log.w("AlphaCall", "accept", e)
                // On any exception, call.reject is sent here, so end is told not to notify the
                // server.
                Signal.send(JSONObject().put("t", "call.reject").put("callId", callId))
                Calls.end("Could not answer: ${e.message}", tellServer = false)
            }
        }
}
