/*
 * Turns WebRTC peer-connection events into call state changes and signalling messages, and each
 * handled callback launches its work in Calls.scope. Local ICE candidates go out as call.ice
 * messages, or wait in Calls.localIce while the call id is unknown. ICE connection changes move
 * the call to Active, toggle reconnecting or restart ICE. Renegotiation sends a fresh offer as
 * call.sdp, and incoming video tracks are published to Calls.remoteVideo.
 */
package net.evtenia.call

import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class PcObserver internal constructor() : PeerConnection.Observer {
    override fun onIceCandidate(c: IceCandidate) {
        val cand = JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex)
        Calls.scope.launch {
            val id = Calls.ui.value.id
            if (id == null) Calls.localIce.add(cand) // callId pas encore connu : on garde
            else Signal.send(JSONObject().put("t", "call.ice").put("callId", id).put("candidate", cand))
        }
    }

    override fun onDataChannel(dc: DataChannel) {}
    override fun onIceConnectionReceivingChange(r: Boolean) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
        Calls.scope.launch {
            when (s) {
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                    // Only a connection reached from Connecting or Ringing starts the call; later
                    // CONNECTED events only clear the reconnecting flag.
                    if (Calls.ui.value.phase == Calls.Phase.Connecting || Calls.ui.value.phase == Calls.Phase.Ringing) {
                        // An existing activeSince is kept, so a timer that began at 5000 ms still
                        // counts from 5000; only 0 is replaced by the current elapsedRealtime.
                        set@ Calls.set { s ->
                            s.copy(
                                phase = Calls.Phase.Active,
                                activeSince = if (s.activeSince > 0) s.activeSince else SystemClock.elapsedRealtime(),
                                reconnecting = false,
                                stats = ""
                            )
                        }
                        Calls.routeSpeaker(Calls.ui.value.speaker)
                        Calls.startStats()
                    } else {
                        // Appel déjà actif : la reconnexion a abouti
                        Calls.set { it.copy(reconnecting = false) }
                    }
                }
                // DISCONNECTED during Active only flags reconnecting; the next CONNECTED or
                // COMPLETED clears it.
                PeerConnection.IceConnectionState.DISCONNECTED ->
                    if (Calls.ui.value.phase == Calls.Phase.Active) Calls.set { it.copy(reconnecting = true) }
                // restartIce makes the connection need negotiation, which reaches
                // onRenegotiationNeeded and sends a new offer.
                PeerConnection.IceConnectionState.FAILED -> Calls.pc?.restartIce()
                else -> {}
            }
        }
    }

    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
    override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
    override fun onSignalingChange(s: PeerConnection.SignalingState) {}
    override fun onAddStream(s: MediaStream) {}
    override fun onRemoveStream(s: MediaStream) {}

    /** Crée une nouvelle offre locale et l'envoie par le signal. */
    override fun onRenegotiationNeeded() {
        Calls.scope.launch {
            val p = Calls.pc ?: return@launch
            // No offer goes out before the call is ready and has an id, since the message must
            // carry callId.
            if (!Calls.ready || Calls.ui.value.id == null) return@launch
            try {
                Calls.makingOffer = true
                val offer = Calls.create(p, true)
                Calls.setLocal(p, offer)
                Signal.send(JSONObject().put("t", "call.sdp").put("callId", Calls.ui.value.id)
                    .put("desc", JSONObject().put("type", "offer").put("sdp", offer.description)))
            } catch (e: Exception) {
                Log.w("AlphaCall", "renegotiate", e)
            } finally {
                // Reset in finally so that a failed create or setLocal never leaves makingOffer
                // stuck at true.
                Calls.makingOffer = false
            }
        }
    }

    override fun onTrack(t: RtpTransceiver) {
        val track = t.receiver.track()
        // Only video tracks are published; audio tracks from the receiver are ignored here.
        if (track is VideoTrack) Calls.scope.launch {
            @Suppress("UNCHECKED_CAST")
            (Calls.remoteVideo as MutableStateFlow<MediaStreamTrack?>).value = track
        }
    }

    override fun onAddTrack(r: RtpReceiver, s: Array<MediaStream>) {}
}
