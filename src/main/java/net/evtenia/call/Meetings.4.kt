package net.evtenia.call

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Meeting controller — the bridge between Signal and the Janus SFU.
 * State lives here.
 */
object Meetings {
    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    private val ui = MutableStateFlow(Ui())

    internal val scope: CoroutineScope
    internal lateinit var app: Context
    private var cfg: JSONObject? = null      // { url, token, room, pin }
    private var iceCfg: JSONObject? = null
    private var privateId: Long = 0
    internal var pubH = 0L
    private var keyProvider: FrameCryptorKeyProvider? = null
    private val SALT: ByteArray
    internal var meetKey: ByteArray? = null  // shared media key for e2ee rooms
    internal var janus: Janus? = null
    internal var videoTrack: VideoTrack? = null   // camera track

    // Screen-share capture resources.
    internal var shareCap: ScreenCapturerAndroid? = null
    internal var shareSrc: VideoSource? = null
    internal var shareHelper: SurfaceTextureHelper? = null
    internal var shareTrack: VideoTrack? = null
    internal var vSender: RtpSender? = null   // the publisher's video sender

    private suspend fun joined(m: JSONObject) {
        val room = m.optJSONObject("room") ?: JSONObject()
        val me = member(m.optJSONObject("me") ?: JSONObject())
        cfg = m.optJSONObject("janus")
        iceCfg = m.optJSONObject("rtc")
        val lobby = m.optJSONArray("lobby").objs().map { Knock(it.optString("lid"), it.optString("name"), false) }
        val chat = m.optJSONArray("chat").objs().map { line(it, me.pid) }
        // An e2ee room can't be joined without the meeting key, so leave the room and report the
        // error before any media or SFU setup starts.
        if (room.optBoolean("e2ee") && meetKey == null) {
            Signal.send(JSONObject().put("t", "room.leave"))
            set { it.copy(err = app.getString(R.string.meet_err_link_no_key)) }
            return
        }
        if (meetKey != null) {
            // Shared-key mode: every participant uses the same meeting key, installed at key index
            // 0.
            val kp = FrameCryptorFactory.createFrameCryptorKeyProvider(true, SALT, 0, ByteArray(0), -1, 16, true)
            kp.setSharedKey(0, meetKey)
            keyProvider = kp
        }
        // The title stays empty when the notes can't be opened, for example when there is no key.
        val decryptedTitle = openSealed(m.optString("notes")) ?: ""
        set { it.copy(title = decryptedTitle) }
        // Phase becomes In before the SFU join, so state() at the end of the join can send, since
        // it only sends while in the room.
        set { u -> u.copy(phase = Phase.In, myPid = me.pid, members = listOf(me), lobby = lobby, chat = chat) }
        Calls.startAudio(ui.value.speaker)
        CallService.start(app, ui.value.camOn)

        try {
            val c = cfg ?: error("no SFU")
            val j = Janus(c.optString("url"), c.optString("token")) { onJanus(it) }
            janus = j
            // Allow up to 15 s for the Janus connection. A timeout throws into the catch below,
            // which tears the meeting down.
            withTimeout(15000) { j.onceType("connected") }
            pubH = j.attach()
            val joinReply = j.message(pubH, JSONObject()
                .put("request", "join").put("ptype", "publisher")
                .put("room", c.opt("room")).put("pin", c.optString("pin"))
                .put("id", me.pid).put("display", me.name))
            val data = joinReply.optJSONObject("plugindata")?.optJSONObject("data") ?: JSONObject()
            // Janus reports plugin errors inside an otherwise normal reply, so check for them
            // explicitly.
            if (data.has("error")) throw IllegalStateException(data.optString("error"))
            privateId = data.optLong("private_id")
            publish()
            addFeeds(data.optJSONArray("publishers"))
            state()
        } catch (e: Exception) {
            Log.w("AlphaMeet", "join", e)
            // Any failure during SFU setup leaves the meeting. The fallback text is shown when the
            // exception has no message.
            leaveNow(true)
            set { it.copy(err = e.message ?: app.getString(R.string.meet_err_sfu)) }
        }
    }

    /** Push my muted/video/sharing state to the room. */
    fun state() {
        val u = ui.value
        if (u.phase != Phase.In) return
        // Video counts as on while sharing, even with the camera off.
        Signal.send(JSONObject().put("t", "room.state").put("muted", !u.micOn).put("video", u.camOn || u.sharing).put("sharing", u.sharing))
    }

    // ── screen sharing ────────────────────────────
    // The publisher's video sender is swapped between the camera track and the screen track.

    fun startShare(data: Intent) = scope.launch { startShareRun(data) }

    fun stopShare() = scope.launch { stopShareRun() }

    /** Stops screen capture, releases its resources and restores the camera on the video sender. */
    internal fun stopShareNow(send: Boolean) {
        // Capture whether a share was active before clearing, so a repeated call only releases
        // resources and doesn't restore the camera or push state again.
        val had = shareCap != null
        // Stopping may throw. Ignore that so the resources below are still released.
        runCatching { shareCap?.stopCapture() }
        shareCap?.dispose(); shareCap = null
        shareTrack?.let { runCatching { it.dispose() } }; shareTrack = null
        shareSrc?.dispose(); shareSrc = null
        shareHelper?.dispose(); shareHelper = null
        if (had) {
            // Restore the camera on the sender only if it is on; otherwise the sender carries no
            // video.
            vSender?.setTrack(if (ui.value.camOn) videoTrack else null, false)
            set { it.copy(sharing = false) }
            if (send) state()
            // refresh the foreground service for the current camera state
            if (ui.value.phase == Phase.In) CallService.start(app, ui.value.camOn, false)
        }
    }

    // ── Janus / feed plumbing ────────

    fun onJanus(m: JSONObject) = scope.launch { onJanusRun(m) }

    private fun iceServers(): List<PeerConnection.IceServer> {
        // Room-provided ICE config first, then the one from Signal.
        val rtc = iceCfg ?: Signal.rtc ?: JSONObject()
        return rtc.optJSONArray("iceServers").objs().map {
            // "urls" may be an array or a single string.
            val b = PeerConnection.IceServer.builder(it.optJSONArray("urls")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } }
                ?: listOf(it.optString("urls")))
                .setUsername(it.optString("username", ""))
                .setPassword(it.optString("credential", ""))
            b.createIceServer()
        }
    }

    /** Builds a PeerConnection with the room's ICE config. */
    private fun newPc(handle: () -> Long, onTrack: (() -> Unit)? = null): PeerConnection {
        // Relay-only applies only when the room config asks for it. The Signal fallback in
        // iceServers() never sets this.
        val rtc = iceCfg ?: JSONObject()
        val cfgp = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            iceTransportsType = if (rtc.optString("iceTransportPolicy") == "relay") PeerConnection.IceTransportsType.RELAY
                else PeerConnection.IceTransportsType.ALL
        }
        return Calls.factory().createPeerConnection(cfgp, newPcObserver(handle, onTrack))
            ?: error("WebRTC is unavailable")
    }

}
