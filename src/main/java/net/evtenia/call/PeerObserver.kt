/*
 * Sends a WebRTC peer connection's local ICE candidates to Janus by trickle, and reports new
 * tracks through an optional callback. The handle id is read through a function at each event, so
 * whatever value it holds at that moment is used. The other observer events are ignored.
 */
package net.evtenia.call

import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

internal class PeerObserver(
    private val handle: () -> Long,
    private val onTrack: (() -> Unit)?,
) : PeerConnection.Observer {
    override fun onSignalingChange(s: PeerConnection.SignalingState) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
        // Tell Janus that candidate gathering has finished.
        if (s == PeerConnection.IceGatheringState.COMPLETE) {
            // Because of the safe call, this end marker is dropped while Meetings.janus is null.
            Meetings.janus?.trickle(handle(), JSONObject().put("completed", true))
        }
    }

    override fun onIceCandidate(c: IceCandidate) {
        // Sends the candidate's SDP line, media id and m-line index; nothing is sent while
        // Meetings.janus is null.
        Meetings.janus?.trickle(
            handle(),
            JSONObject()
                .put("candidate", c.sdp)
                .put("sdpMid", c.sdpMid)
                .put("sdpMLineIndex", c.sdpMLineIndex)
        )
    }

    override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
    override fun onAddStream(s: MediaStream) {}
    override fun onRemoveStream(s: MediaStream) {}
    override fun onDataChannel(d: DataChannel) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(r: RtpReceiver, s: Array<MediaStream>) {}
    override fun onTrack(t: RtpTransceiver) {
        // With a null callback, new tracks are ignored.
        onTrack?.invoke()
    }
}
