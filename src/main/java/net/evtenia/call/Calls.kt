/*
 * Runs one call at a time: the public intent methods post work onto a coroutine scope backed by a
 * single thread, and onSignal applies server messages to the same state. Each message moves the Ui
 * phase through Idle, Incoming, Dialing, Ringing, Connecting, Active and Ended, while newPc, media
 * and camera build the PeerConnection and its tracks. setRemote and flushRemoteIce then apply the
 * peer's SDP and ICE. The ui, localVideo and remoteVideo flows are the shared state the screen
 * observes. startAudio takes audio focus and routing when a connection is made, and teardown,
 * reached from both end and idle, releases them with every native object.
 */
package net.evtenia.call

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Owns the call's PeerConnection and media; the UI observes [ui].
 * All signaling and WebRTC work runs on one dedicated thread.
 */
object Calls {
    /**
     * busy treats every phase except Idle and Ended as a call in progress, so Ended still blocks
     * nothing and a new dial is allowed from it.
     */
    enum class Phase { Idle, Incoming, Dialing, Ringing, Connecting, Active, Ended }

    /**
     * One immutable snapshot of the call, replaced as a whole through set so observers never see a
     * half-updated state. The id stays null until the server names the call, which for an outgoing
     * call happens at call.ringing.
     */
    data class Ui(
        val phase: Phase = Phase.Idle,
        val id: String? = null,
        val media: String = "video",
        val outgoing: Boolean = false,
        val peerId: Long = 0,
        val peerName: String = "",
        val peerAvatar: String? = null,
        val activeSince: Long = 0,
        val micOn: Boolean = true,
        val camOn: Boolean = false,
        val frontCam: Boolean = true,
        val speaker: Boolean = false,
        val peerMuted: Boolean = false,
        val peerCamOff: Boolean = false,
        val reconnecting: Boolean = false,
        val safety: String = "", // verification code, see [safety]
        val relay: Boolean = false,
        val note: String = "",
        val micSilent: Boolean = false,
        val stats: String = "",
        val flag: Boolean = false,
        val rejected: Boolean = false,
    )

    /**
     * idle() resets this to the defaults, while end() keeps the peer fields and sets phase Ended
     * with the reason in note.
     */
    val ui = MutableStateFlow(Ui())

    // Local and remote video for the renderers.
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    /**
     * Both flows are cleared in teardown, so a renderer holding either track must stop using it
     * once the value turns null, because the track is disposed right after.
     */
    val remoteVideo = MutableStateFlow<VideoTrack?>(null)

    // One thread serializes all SDP/ICE/state work.
    private val rtc: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { r ->
        Thread(r, "alphacall-rtc")
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob lets one failed launched task end without cancelling the others, such as the
     * stats loop or signal collection.
     */
    internal val scope = CoroutineScope(SupervisorJob() + rtc)

    /**
     * init must run before any other call. Until then, reading this lateinit property throws.
     */
    internal lateinit var app: Context

    // Shared EGL context for capture, codecs and renderers.
    val egl: EglBase by lazy { EglBase.create() }

    /**
     * Built lazily and cached by factory(), and never disposed in teardown, so one factory serves
     * every call in the process.
     */
    private var factory: PeerConnectionFactory? = null

    // ---- live objects ----
    internal var pc: PeerConnection? = null
    internal var videoTrack: VideoTrack? = null
    internal var audioTrack: AudioTrack? = null
    private var audioSrc: AudioSource? = null
    private var videoSrc: VideoSource? = null
    internal var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var aSender: RtpSender? = null
    private var vSender: RtpSender? = null

    // perfect negotiation + handshake gates
    internal var polite = false
    internal var makingOffer = false
    internal var ready = false
    internal var dialRef: String? = null
    /**
     * Remote candidates that arrive before ready is set are held here and applied by
     * flushRemoteIce.
     */
    private val remoteIce = mutableListOf<IceCandidate>()
    internal val localIce = mutableListOf<JSONObject>() // queued until call.ringing gives us the id
    internal val incoming = HashMap<String, JSONObject>() // outstanding invites by callId

    // ICE for invites not answered yet, buffered by callId (at most 80 each).
    internal val ringIce = HashMap<String, MutableList<IceCandidate>>()
    private var statsJob: Job? = null
    private var endJob: Job? = null
    internal var micBefore = true

    // Held audio focus request (API 26+), or below 26 the listener that focus was requested with.
    private var focus: Any? = null

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Signal collection starts on the call thread, so every server event reaches onSignal in
        // order.
        scope.launch { collectSignals() }
    }

    /**
     * The first call initializes the WebRTC library and creates the factory; later calls return
     * the cached instance.
     */
    internal fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions(),
        )
        // Captured by the samples callback below, so the peak logging is throttled across every
        // buffer of the factory's lifetime.
        var lastPeakLog = 0L
        val adm =
            JavaAudioDeviceModule.builder(app)
                .setUseHardwareAcousticEchoCanceler(false)
                .setUseHardwareNoiseSuppressor(false)
                .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                    override fun onWebRtcAudioRecordInitError(err: String) {
                        Log.e("AlphaCall", "audio record init error: $err")
                    }

                    override fun onWebRtcAudioRecordStartError(
                        code: JavaAudioDeviceModule.AudioRecordStartErrorCode,
                        err: String,
                    ) {
                        Log.e("AlphaCall", "audio record start error: $code $err")
                    }

                    override fun onWebRtcAudioRecordError(err: String) {
                        Log.e("AlphaCall", "audio record error: $err")
                    }
                })
                // Captured mic buffers feed the local caption engine; the peak level is logged every 10 s.
                .setSamplesReadyCallback { s ->
                    Captions.feed(s.data, s.sampleRate, s.channelCount)
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastPeakLog > 10_000) {
                        lastPeakLog = now
                        var peak = 0
                        var i = 0
                        // Reads the buffer as little-endian 16-bit samples, two bytes each. For
                        // example, bytes 0x34, 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give -1,
                        // whose absolute value is 1. A trailing odd byte is skipped.
                        while (i + 1 < s.data.size) {
                            val v = kotlin.math.abs(
                                (
                                    (s.data[i + 1].toInt() shl 8) or (s.data[i].toInt() and 0xFF)
                                ).toShort().toInt(),
                            )
                            if (v > peak) peak = v
                            i += 2
                        }
                        Log.i("AlphaCall", "mic peak=$peak/32767 rate=${s.sampleRate} ch=${s.channelCount} fmt=${s.audioFormat}")
                    }
                }
                .createAudioDeviceModule()
        // The encoder and decoder share the egl context with capture and the renderers.
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    val busy get() = ui.value.phase != Phase.Idle && ui.value.phase != Phase.Ended

    // ---- Intents in -------------------------------------------------------

    fun dial(peer: Person, media: String) {
        // A second dial while a call is running is dropped silently, with no UI change.
        if (busy) return
        set(DialUiUpdate(media, peer))
        // The foreground service starts before the coroutine runs, and its flag is true only for
        // video calls.
        CallService.start(app, media == "video")
        scope.launch { runDial(media, peer) }
    }

    /**
     * Like every intent below, this only queues work on the call thread and returns at once, so
     * its effects show up later through ui.
     */
    fun accept(callId: String, media: String) {
        scope.launch { AcceptCall(callId, media).run() }
    }

    fun reject(callId: String) {
        scope.launch { runReject(callId) }
    }

    fun hangup() {
        scope.launch { runHangup() }
    }

    fun toggleMic() = scope.toggleMic()

    fun toggleCam() = scope.toggleCam()

    fun flipCam() = scope.launch { runFlipCam() }

    fun interrupt(on: Boolean) = scope.launch { runInterrupt(on) }

    fun toggleSpeaker() = scope.launch { runToggleSpeaker() }

    /** Rings for a call announced by a push message. */
    fun ringFromPush(callId: String, media: String, name: String, avatar: String?) {
        scope.launch { runRingFromPush(callId, media, name, avatar) }
    }

    /** A push message reported that the call is gone. */
    fun pushGone(callId: String) {
        scope.launch { runPushGone(callId) }
    }

    // ---- Server events ----------------------------------------------------

    internal suspend fun onSignal(m: JSONObject) {
        // Messages are routed on their t field. Most branches ignore a callId that differs from
        // the current ui.id, so stale events from an earlier call are dropped.
        val callId = m.optString("callId")
        when (m.optString("t")) {
            "call.incoming" -> onIncoming(m)
            "call.ringing" -> {
                // Accepted only while Dialing, and only if ref matches dialRef; when dialRef is
                // null any ref passes. This is the first point where the outgoing call learns its
                // callId.
                if (ui.value.phase != Phase.Dialing || (m.optString("ref") != dialRef && dialRef != null)) {
                    return
                }
                set(RingingUi(callId, m))
                // Local candidates gathered before the id was known are sent now, in their
                // gathered order, then discarded.
                for (c in localIce) { Signal.send(JSONObject().put("t", "call.ice").put("callId", callId).put("candidate", c)) }
                localIce.clear()
            }

            "call.accepted" -> {
                if (ui.value.id != callId) return
                set(ConnectingUi)
                // The answer is applied before ready is set, so candidates buffered in remoteIce
                // are added only after a remote description exists. The safety code is computed
                // last, once both descriptions are present.
                pc?.let { setRemote(it, SessionDescription(SessionDescription.Type.ANSWER, m.optString("sdp"))) }
                ready = true
                flushRemoteIce()
                safety()
            }

            "call.taken" -> {
                // Another session took the invite: the invite is forgotten and ringing stops. The
                // screen returns to idle only if it was still showing this invite.
                incoming.remove(callId)
                Notifications.stopRinging(app, callId)
                if (ui.value.id == callId && ui.value.phase == Phase.Incoming) idle()
            }

            "call.sdp" -> {
                if (ui.value.id != callId) return
                onRemoteSdp(m.optJSONObject("desc") ?: return)
            }

            "call.ice" -> {
                val c = m.optJSONObject("candidate") ?: return
                // A missing sdpMLineIndex defaults to 0 through optInt.
                val ice = IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
                // Candidates go to the live connection only when they belong to the current call.
                // All others are parked in ringIce for a call that may still be accepted.
                if (ui.value.id == callId && pc != null) {
                    if (ready) pc?.addIceCandidate(ice) else remoteIce.add(ice)
                } else {
                    val q = ringIce.getOrPut(callId) { ArrayList() }
                    if (q.size < 80) q.add(ice)
                }
            }

            "call.state" -> {
                if (ui.value.id != callId) return
                val s = m.optJSONObject("state") ?: return
                // Each flag keeps its previous value when the peer's state omits it, so partial
                // updates do not reset the other flag.
                set { v ->
                    v.copy(
                        peerMuted = s.optBoolean("micOff", v.peerMuted),
                        peerCamOff = s.optBoolean("camOff", v.peerCamOff),
                    )
                }
            }

            "call.rejected" -> {
                if (ui.value.id != callId) return
                // tellServer is false because the server sent this, so end sends nothing back. Any
                // reason other than busy is shown as Declined.
                end(if (m.optString("reason") == "busy") "Busy" else "Declined", tellServer = false)
            }

            "call.timeout" -> {
                if (ui.value.id != callId) return
                end("No answer", tellServer = false)
            }

            "call.peer-reconnecting" -> {
                if (ui.value.id == callId) set { it.copy(reconnecting = true) }
            }

            "call.peer-back", "call.resumed" -> {
                if (ui.value.id != callId) return
                // Also forces phase Active, even if the call was still Connecting.
                set { it.copy(reconnecting = false, phase = Phase.Active) }
            }

            "call.gone" -> {
                if (ui.value.id != callId) return
                end("The call is no longer available.", tellServer = false)
            }

            "call.ended" -> {
                // Cleanup of the invite and ringing happens for any callId, before the
                // current-call check.
                incoming.remove(callId)
                Notifications.stopRinging(app, callId)
                if (ui.value.id != callId) return
                // The status picks the text shown. For example, missed on an outgoing call reads
                // No answer, and on an incoming one reads Missed call.
                val why = when (m.optString("status")) {
                    "missed" -> if (ui.value.outgoing) "No answer" else "Missed call"
                    "rejected" -> "Declined"
                    "busy" -> "Busy"
                    else -> "Call ended"
                }
                end(why, tellServer = false)
            }

            "call.failed" -> {
                // While Dialing, any call.failed ends the call whatever its callId, since the id
                // may not be known yet. In other phases it must match ui.id.
                if (ui.value.phase != Phase.Dialing && ui.value.id != callId) return
                end(m.optString("msg", "The call could not be made."), tellServer = false)
            }

            "hello" -> {
                // After a reconnect: resume our active call if the server still offers it, else end it.
                val u = ui.value
                if (u.id != null && (u.phase == Phase.Active || u.phase == Phase.Connecting)) {
                    // resumable is read as an array of objects with a callId each.
                    val resumable = m.optJSONArray("resumable").objs().map { it.optString("callId") }
                    if (u.id in resumable) Signal.send(JSONObject().put("t", "call.resume").put("callId", u.id)) else end("The call ended while you were offline.", tellServer = false)
                }
            }
        }
    }

    /**
     * Stores each invite by callId before anything else, so a later accept can find it even if
     * this method returns early.
     */
    private fun onIncoming(m: JSONObject) {
        val callId = m.optString("callId")
        incoming[callId] = m
        // A repeat invite for the call already shown only refreshes the peer id and name, keeping
        // the old values when from lacks them.
        if (ui.value.id == callId) {
            val from = m.optJSONObject("from") ?: JSONObject()
            set { it.copy(peerId = from.optLong("id", it.peerId), peerName = from.optString("display", it.peerName)) }
            return
        }
        // While another call is running, the new invite is refused with reason busy and never
        // shown.
        if (busy) {
            Signal.send(JSONObject().put("t", "call.reject").put("callId", callId).put("reason", "busy"))
            return
        }
        val from = m.optJSONObject("from") ?: JSONObject()
        // Any media value other than "audio", including none, is treated as video.
        val media = if (m.optString("media") == "audio") "audio" else "video"
        // For example, a guest with display "Ana" shows as "Ana (guest)", and a missing display
        // shows "Someone".
        val display = from.optString("display", "Someone") + if (from.optBoolean("guest")) " (guest)" else ""
        set(IncomingCallUi(callId, media, from, display))
        Notifications.ring(app, callId, media, display)
        // In the foreground, open the call screen right away.
        if (AlphaCallApp.foreground) app.startActivity(Intent(app, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    private suspend fun onRemoteSdp(d: JSONObject) {
        // Nothing happens without a live connection, so an SDP arriving before newPc is dropped.
        val peer = pc ?: return
        // Only the exact type "offer" counts as an offer; anything else is applied as an answer.
        val type = if (d.optString("type") == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        // A collision is an incoming offer while we are making one or are not in STABLE. The
        // polite side applies it anyway; the impolite side keeps its own offer.
        val collision = type == SessionDescription.Type.OFFER && (makingOffer || peer.signalingState() != PeerConnection.SignalingState.STABLE)
        if (collision && !polite) return // impolite refuses the colliding offer
        setRemote(peer, SessionDescription(type, d.optString("sdp")))
        flushRemoteIce()
        // Only an incoming offer needs a reply. The answer is created and set locally, then sent
        // with the current ui.id.
        if (type == SessionDescription.Type.OFFER) {
            val answer = create(peer, offer = false)
            setLocal(peer, answer)
            Signal.send(
                JSONObject().put("t", "call.sdp").put("callId", ui.value.id)
                    .put("desc", JSONObject().put("type", "answer").put("sdp", answer.description)),
            )
        }
    }

    // ---- PeerConnection plumbing -----------------------------------------

    internal fun newPc(): PeerConnection? {
        // Signal.rtc supplies the ICE config. Without it the server list is empty and the
        // transport policy is ALL.
        val rtc = Signal.rtc ?: JSONObject()
        val servers = rtc.optJSONArray("iceServers").objs().map { s ->
            val urls = s.optJSONArray("urls")?.let { a -> (0 until a.length()).map { o -> a.optString(o) } } ?: listOf(s.optString("urls"))
            PeerConnection.IceServer.builder(urls)
                .setUsername(s.optString("username", ""))
                .setPassword(s.optString("credential", ""))
                .createIceServer()
        }
        val cfg = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Only the exact value "relay" limits ICE to relay candidates.
            iceTransportsType = if (rtc.optString("iceTransportPolicy") == "relay") PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // The negotiation gates and both ICE queues are reset before the new connection exists, so
        // nothing left from a previous call is applied to it.
        ready = false
        makingOffer = false
        remoteIce.clear()
        localIce.clear()
        // If creation fails this returns null, leaving pc and the audio session untouched.
        val peer = factory().createPeerConnection(cfg, PcObserver()) ?: return null
        pc = peer
        // Audio mode, focus and routing are taken as soon as a connection exists, before any track
        // is added.
        startAudio()
        return peer
    }

    internal fun media(
        peer: PeerConnection,
        wantVideo: Boolean,
    ) {
        // The audio track starts enabled or muted to match ui.micOn, so a mute chosen before
        // connecting is kept.
        val pcf = factory()
        val src = pcf.createAudioSource(MediaConstraints()).also { audioSrc = it }
        audioTrack = pcf.createAudioTrack("a0", src).apply { setEnabled(ui.value.micOn) }
        val transceivers = peer.transceivers
        // A transceiver that already exists, for example one created by applying a remote offer,
        // is reused and switched to SEND_RECV. Otherwise a new one is added. This keeps one audio
        // and one video m-line per side.
        transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO }.let {
            if (it != null) {
                it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                it.sender.setTrack(audioTrack, false)
                it.sender.setStreams(listOf("s0"))
                aSender = it.sender
            } else {
                aSender = peer.addTransceiver(audioTrack, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, listOf("s0"))).sender
            }
        }
        // The video transceiver gets no track here; camera() attaches one later through vSender,
        // so camera can be turned on without renegotiating.
        transceivers.firstOrNull { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }.let {
            if (it != null) {
                it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                it.sender.setStreams(listOf("s0"))
                vSender = it.sender
            } else {
                vSender = peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, listOf("s0"))).sender
            }
        }
        if (wantVideo) camera(peer, on = true)
    }

    internal fun camera(
        peer: PeerConnection,
        on: Boolean,
    ) {
        // on = false is a no-op; turning the camera off is not handled here.
        if (!on) return
        val existing = videoTrack
        // A track and capturer kept from earlier are re-enabled and capture restarts at 1280x720,
        // 30 fps, without a new track.
        if (existing != null && capturer != null) {
            existing.setEnabled(true)
            capturer?.startCapture(1280, 720, 30)
            return
        }
        val enumerator = Camera2Enumerator(app)
        // Prefers the first front-facing camera, falls back to the first camera of any kind, and
        // returns quietly when there is none.
        val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) } ?: enumerator.deviceNames.firstOrNull() ?: return
        val cap = enumerator.createCapturer(device, null) ?: return
        val pcf = factory()
        surfaceHelper = SurfaceTextureHelper.create("alphacall-cam", egl.eglBaseContext)
        // Every frame passes through the Effects processor before reaching the track.
        val src = pcf.createVideoSource(false).also { it.setVideoProcessor(Effects.Processor()) }
        cap.initialize(surfaceHelper, app, src.capturerObserver)
        cap.startCapture(1280, 720, 30)
        val track = pcf.createVideoTrack("v0", src)
        videoSrc = src
        capturer = cap
        videoTrack = track
        // Sets the track on the existing video sender without renegotiation; if media() has not
        // run yet, vSender is null and the track is only shown locally.
        vSender?.setTrack(track, false)
        localVideo.value = track
        set { it.copy(camOn = true, frontCam = enumerator.isFrontFacing(device)) }
    }

    /**
     * Applies candidates in arrival order and empties the queue. With no connection the queue is
     * kept.
     */
    internal fun flushRemoteIce() {
        val peer = pc ?: return
        remoteIce.forEach { peer.addIceCandidate(it) }
        remoteIce.clear()
    }

    internal fun state(state: JSONObject) {
        // Without a call id the state is not sent at all.
        val id = ui.value.id ?: return
        Signal.send(JSONObject().put("t", "call.state").put("callId", id).put("state", state))
    }

    /** Four 5-digit groups derived from both DTLS fingerprints, for comparing out loud. */
    internal fun safety() {
        // The code is built only when both SDPs carry an a=fingerprint line; otherwise safety
        // keeps its previous value.
        val peer = pc ?: return
        val re = Regex("a=fingerprint:\\S+ ([0-9A-Fa-f:]+)")
        val local = re.find(peer.localDescription?.description ?: "")?.groupValues?.get(1)?.uppercase() ?: return
        val remote = re.find(peer.remoteDescription?.description ?: "")?.groupValues?.get(1)?.uppercase() ?: return
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((listOf(local, remote).sorted().joinToString("|")).toByteArray())
        val code =
            (0 until 4).map { i ->
                val w = ((digest[i * 4].toLong() and 0xFF) shl 24) or ((digest[i * 4 + 1].toLong() and 0xFF) shl 16) or ((digest[i * 4 + 2].toLong() and 0xFF) shl 8) or (digest[i * 4 + 3].toLong() and 0xFF)
                (w % 100000).toString().padStart(5, '0')
            }
        set { it.copy(safety = code.joinToString(" · ")) }
    }

    internal fun startStats() {
        // Any earlier stats job is cancelled first, so only one polling loop runs at a time.
        statsJob?.cancel()
        var lastBytes = 0L
        var lastTime = 0L
        var sentBytes = 0L
        var sentTime = 0L
        var silentTicks = 0
        statsJob = scope.launch {
            // The 5 s report loop (call.stats to the server) runs beside this one and ends with it.
            launch { statsLoop(LongRef(0), LongRef(0), LongRef(0), LongRef(0), IntRef(0)) }
            while (true) {
                delay(2_000)
                // The loop stops once the connection is gone, which teardown causes by setting pc
                // to null.
                val peer = pc ?: break
                // getStats is callback-based; the coroutine waits here for the report.
                val report = suspendCancellableCoroutine<RTCStatsReport> { k -> peer.getStats { k.resume(it) } }
                var received = 0L
                var sent = 0L
                var relay = false
                // Sums received bytes over all inbound streams and sent bytes over audio outbound
                // streams only. relay turns on when any local candidate is a relay candidate.
                for (s in report.statsMap.values) {
                    when (s.type) {
                        "inbound-rtp" -> received += (s.members["bytesReceived"] as? Number)?.toLong() ?: 0L
                        "outbound-rtp" -> if (s.members["kind"] == "audio") sent += (s.members["bytesSent"] as? Number)?.toLong() ?: 0L
                        "local-candidate" -> if (s.members["candidateType"] == "relay") relay = true
                    }
                }
                val now = SystemClock.elapsedRealtime()
                // Nothing received since the last tick: the link is stalling.
                val stalled = lastTime != 0L && received <= lastBytes
                lastBytes = received
                lastTime = now
                // Mic on but no audio bytes leaving for several ticks.
                silentTicks = if (ui.value.micOn && sentTime != 0L && sent <= sentBytes) silentTicks + 1 else 0
                sentBytes = sent
                sentTime = now
                set { it.copy(relay = relay, micSilent = silentTicks >= 3, note = if (stalled) "Unstable network" else "") }
            }
        }
    }

    internal fun am() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The speaker defaults to the current ui choice. Mode and focus are set before routing,
     * because communication-device selection applies to the in-communication audio path.
     */
    internal fun startAudio(speaker: Boolean = ui.value.speaker) {
        val manager = am()
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        // Clear a system-wide microphone mute before capture starts.
        if (manager.isMicrophoneMute) {
            Log.w("AlphaCall", "system microphone was muted — unmuting")
            manager.isMicrophoneMute = false
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Transient focus for voice communication, with focus changes passed to
            // Media.focusChanged.
            val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener { f -> Media.focusChanged(f) }
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            manager.requestAudioFocus(request)
            focus = request
        } else {
            @Suppress("DEPRECATION")
            run { focus = AudioManager.OnAudioFocusChangeListener { f -> Media.focusChanged(f) }.also { manager.requestAudioFocus(it, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) } }
        }
        routeSpeaker(speaker)
    }

    internal fun routeSpeaker(on: Boolean) {
        val manager = am()
        // On API 31+, a wired, Bluetooth SCO, USB or BLE headset is chosen unless the speaker is
        // asked for. With no headset, off picks the built-in earpiece and on picks the speaker.
        if (Build.VERSION.SDK_INT >= 31) {
            val devices = manager.availableCommunicationDevices
            val headset = devices.firstOrNull { it.type in setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET) }
            // The speaker, when asked for, wins over a headset.
            val target = if (headset == null || on) devices.firstOrNull { it.type == if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE } else headset
            // If the wanted device is not listed, the forced route is cleared and the system
            // default applies.
            if (target != null) {
                manager.setCommunicationDevice(target)
            } else {
                manager.clearCommunicationDevice()
            }
        } else {
            @Suppress("DEPRECATION")
            run { manager.isSpeakerphoneOn = on }
        }
    }

    /** Shows the system volume slider for the call stream without changing the level. */
    fun showVolume() {
        am().adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
    }

    /**
     * Undoes startAudio: clears the route, returns to MODE_NORMAL and abandons focus with the same
     * object type that was requested.
     */
    internal fun stopAudio() {
        val manager = am()
        if (Build.VERSION.SDK_INT >= 31) {
            manager.clearCommunicationDevice()
        } else {
            @Suppress("DEPRECATION")
            run { manager.isSpeakerphoneOn = false }
        }
        manager.mode = AudioManager.MODE_NORMAL
        if (Build.VERSION.SDK_INT >= 26) {
            (focus as? AudioFocusRequest)?.let { r -> manager.abandonAudioFocusRequest(r) }
        } else {
            @Suppress("DEPRECATION")
            run { manager.abandonAudioFocus(focus as? AudioManager.OnAudioFocusChangeListener) }
        }
        focus = null
    }

    internal suspend fun end(
        why: String,
        tellServer: Boolean,
    ) {
        val u = ui.value
        // A second end, or an end with no call, does nothing, so duplicate server events cannot
        // tear down twice.
        if (u.phase == Phase.Idle || u.phase == Phase.Ended) { return }
        // Which message goes out depends on the phase: cancel while Dialing or Ringing, reject
        // while Incoming, hangup otherwise. Nothing is sent before the call has an id.
        if (tellServer && u.id != null) {
            when (u.phase) {
                Phase.Dialing, Phase.Ringing -> Signal.send(JSONObject().put("t", "call.cancel").put("callId", u.id))
                Phase.Incoming -> Signal.send(JSONObject().put("t", "call.reject").put("callId", u.id))
                else -> Signal.send(JSONObject().put("t", "call.hangup").put("callId", u.id))
            }
        }
        u.id?.let { Notifications.stopRinging(app, it) }
        teardown()
        // Unlike idle(), this keeps the peer fields and only sets phase Ended with the reason in
        // note.
        set { it.copy(phase = Phase.Ended, reconnecting = false, note = why) }
        // Any earlier end job is cancelled, so only the latest runEnd is pending.
        endJob?.cancel()
        endJob = scope.launch { runEnd() }
    }

    /**
     * Same cleanup as end but sends nothing and resets ui to defaults, skipping the Ended screen.
     */
    internal fun idle() {
        teardown()
        ui.value = Ui()
    }

    /**
     * Releases everything in an order where each object outlives its users, then resets the
     * negotiation gates. Capture is stopped before the capturer and its surface helper are
     * disposed.
     */
    private fun teardown() {
        statsJob?.cancel()
        statsJob = null
        localVideo.value = null
        remoteVideo.value = null
        runCatching { capturer?.stopCapture() }
        capturer?.dispose()
        capturer = null
        surfaceHelper?.dispose()
        surfaceHelper = null
        // The connection is disposed before the tracks (its senders don't own them), and the
        // tracks before the sources they were made from.
        pc?.dispose()
        pc = null
        videoTrack?.dispose()
        videoTrack = null
        videoSrc?.dispose()
        videoSrc = null
        audioTrack?.dispose()
        audioTrack = null
        audioSrc?.dispose()
        audioSrc = null
        aSender = null
        vSender = null
        ready = false
        polite = false
        makingOffer = false
        dialRef = null
        remoteIce.clear()
        localIce.clear()
        // Audio is released only if focus is held or the mode is still in-communication, so
        // calling teardown twice does not touch audio again.
        if (focus != null || am().mode == AudioManager.MODE_IN_COMMUNICATION) stopAudio()
        CallService.stop(app)
    }

    /** Starts signaling and waits up to 12 s for it to be ready. */
    internal suspend fun awaitSignal(): Boolean { Signal.start(); Signal.kick(); return withTimeoutOrNull(12_000) { AwaitOnline().run() } != null }

    /**
     * Reads the current value, applies f and writes the result back.
     */
    internal fun set(f: (Ui) -> Ui) { ui.value = f(ui.value) }

    /**
     * Suspends until the observer resumes the continuation with the created offer or answer. The
     * empty MediaConstraints adds no options.
     */
    internal suspend fun create(peer: PeerConnection, offer: Boolean): SessionDescription =
        suspendCancellableCoroutine { k ->
            val obs = CreateSdpObserver(k)
            if (offer) peer.createOffer(obs, MediaConstraints()) else peer.createAnswer(obs, MediaConstraints())
        }

    /**
     * setLocal and setRemote suspend until their observers resume, so a caller can rely on the
     * description being applied before it continues.
     */
    internal suspend fun setLocal(peer: PeerConnection, desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { k -> peer.setLocalDescription(SetLocalObserver(k), desc) }
    }

    internal suspend fun setRemote(peer: PeerConnection, desc: SessionDescription) {
        suspendCancellableCoroutine<Unit> { k -> peer.setRemoteDescription(SetRemoteObserver(k), desc) }
    }
}
