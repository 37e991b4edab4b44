package net.evtenia.call

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

object Meetings {
    private const val TAG = "AlphaMeet"
    const val SNAP = "__snapshot__"

    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    val ui = MutableStateFlow(Ui())

    val localVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo = MutableStateFlow<Map<Long, VideoTrack>>(emptyMap())

    // Single dedicated thread for all WebRTC work.
    private val rtc = Executors.newSingleThreadExecutor { r -> Thread(r, "alphacall-meet") }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob: a failing job does not cancel the scope or later jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + rtc)
    private val subLock = Mutex()
    private var app: Context? = null

    private var janus: Janus? = null
    private var pubH = 0L; private var subH = 0L
    private var privateId = 0L
    private var cfg: JSONObject? = null
    private var iceCfg: JSONObject? = null
    private var meetKey: ByteArray? = null
    private var password: String? = null
    private var keyProvider: FrameCryptorKeyProvider? = null
    private var monitor: Job? = null
    private var notesJob: Job? = null

    private var pubPc: PeerConnection? = null
    private var subPc: PeerConnection? = null
    private var aSender: RtpSender? = null
    private var vSender: RtpSender? = null
    private var pvHelper: SurfaceTextureHelper? = null
    private var pvCap: CameraVideoCapturer? = null
    private var pvSrc: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSrc: VideoSource? = null
    private var audioSrc: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var shareCap: ScreenCapturerAndroid? = null
    private var shareHelper: SurfaceTextureHelper? = null
    private var shareSrc: VideoSource? = null
    private var shareTrack: VideoTrack? = null
    private var visible = false
    val preview = MutableStateFlow<VideoTrack?>(null)

    private val feeds = ConcurrentHashMap<Long, Boolean>()
    private val streams = ConcurrentHashMap<String, JSONObject>()
    private val cryptors: MutableList<FrameCryptor> = ArrayList()
    private val sealedReceivers = HashSet<String>()
    private val SALT = "AlphaCall-E2EE-v2".toByteArray(Charsets.UTF_8)

    /**
     * No replay, so collectors see only messages emitted after they subscribe.
     */
    val board = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 512)

    private var appliedSend = -1; private var appliedRecv = ""
    private var micBefore = true

    fun init(ctx: Context) {
        app = ctx.applicationContext
        // Preheat the ICE config.
        scope.launch { runCatching { iceConfig() } }
    }
    /**
     * Every phase other than Idle and Ended counts as busy, including the Password and Key
     * prompts.
     */
    val busy get() = ui.value.phase !in setOf(Phase.Idle, Phase.Ended)

    fun startPreview(front: Boolean = true): Job = scope.launch {
        // Preview runs only in the lobby; join stops it itself through stopPreviewNow.
        if (ui.value.phase != Phase.Idle) return@launch
        val c = app ?: return@launch
        if (pvHelper != null) return@launch // already previewing
        // Guarded: a failing camera must not crash the lobby.
        runCatching {
            val helper = SurfaceTextureHelper.create("pv", eglBase.eglBaseContext)
            val cap = webrtc.cam(c, front, helper)
            // No camera: release the helper just created and leave nothing recorded.
            if (cap == null) {
                helper.dispose()
                return@launch
            }
            val src = webrtc.factory.createVideoSource(false)
            cap.initialize(helper, c, src.capturerObserver)
            cap.startCapture(preferredWidth, preferredHeight, 30)
            pvHelper = helper
            pvCap = cap
            pvSrc = src
            val track = webrtc.factory.createVideoTrack("pv", src)
            // Published last, after capture has started.
            preview.value = track
        }
    }

    fun stopPreview(): Job = scope.launch {
        if (ui.value.phase != Phase.Idle) return@launch
        stopPreviewNow()
    }

    private fun stopPreviewNow() {
        // Order: track, capturer, source, helper. stopCapture may throw, and the rest of the
        // release still runs.
        preview.value?.let { runCatching { it.dispose() } }; preview.value = null
        try { pvCap?.stopCapture() } catch (_: Throwable) {}
        pvCap?.dispose(); pvCap = null
        pvSrc?.dispose(); pvSrc = null
        pvHelper?.dispose(); pvHelper = null
    }

    fun join(
        roomId: String, name: String, camOn: Boolean,
        pass: String? = null, e2ee: Boolean = false, key: String? = null,
        mic: Boolean = true, front: Boolean = true,
    ): Job = scope.launch {
        // A null pass keeps the password remembered from an earlier attempt.
        if (pass != null) password = pass
        stopPreviewNow()
        // A fresh Ui replaces the previous state, so transcript and notes from an earlier meeting
        // are cleared.
        ui.value = Ui(phase = Phase.Joining, roomId = roomId, roomName = name, camOn = camOn, e2ee = e2ee)
        try {
            if (e2ee) {
                // If the key is missing or fails to decode, stop in the Key phase before dialing.
                // withKey or retryWithPassword will call join again.
                val k = key?.let { b64u(it) }
                if (k == null) {
                    ui.value = Ui(phase = Phase.Key, roomId = roomId, roomName = name, camOn = camOn, e2ee = true)
                    return@launch
                }
                meetKey = k
            }
            dial(mic, front)
        } catch (e: Throwable) {
            Log.w(TAG, "join failed", e)
            teardown("Error")
        }
    }

    fun retryWithPassword(p: String) {
        // Re-encodes the key already held so that join can decode it again.
        join(ui.value.roomId, ui.value.roomName, ui.value.camOn, p, ui.value.e2ee, meetKey?.let { b64u(it) })
    }
    fun withKey(text: String) {
        val r = ui.value
        val k = parseKey(text)
        // Remember a recognised key for this room.
        if (k != null) Api.prefs.roomKey(r.roomId, k)
        // Text that parseKey does not recognise is still passed on raw. join then decodes it or
        // returns to the Key phase.
        join(r.roomId, r.roomName, r.camOn, password, true, k ?: text)
    }
    fun leave(): Job = scope.launch { teardown(null) }
    fun endForAll(): Job = scope.launch { teardown(null) }
    fun dismiss() {
        // An active meeting cannot be dismissed; only an idle or ended one is reset.
        if (!busy) ui.value = Ui()
    }

    // -- Controls ----------------------------------------------------

    fun toggleMic(): Job = scope.launch { toggleMicJob() }

    fun toggleCam(): Job = scope.launch { toggleCamJob() }

    fun flipCam(): Job = scope.launch { flipCamJob() }

    fun toggleSpeaker(): Job = scope.launch { toggleSpeakerJob() }

    fun toggleHand(): Job = scope.launch { toggleHandJob() }

    fun react(emoji: String) {
        val msg = org.json.JSONObject().put("t", "room.react").put("emoji", emoji)
        Signal.send(msg)
    }

    // Opens an "e2e:"-sealed body with the room key: 12-byte IV, then the
    // GCM ciphertext and tag. Without a key only plain bodies pass.
    private fun openSealed(body: String): String? {
        if (body.isEmpty()) return null
        // With no room key, sealed bodies are dropped and plain ones pass unchanged. With a key,
        // the next line drops plain bodies instead.
        val k = meetKey ?: return if (body.startsWith("e2e:")) null else body
        if (!body.startsWith("e2e:")) return null
        val b = b64u(body.removePrefix("e2e:")) ?: return null
        // 12-byte IV plus 16-byte tag is 28 bytes, so at least one byte of ciphertext is required;
        // a sealed empty string is rejected here.
        if (b.size < 29) return null
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit tag; the IV is read from the first 12 bytes of the decoded body.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, b, 0, 12))
            // A wrong key or altered body makes doFinal throw, and runCatching turns that into
            // null.
            String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * If there is no key, or seal yields null, the text goes out unsealed.
     */
    private fun sealed(text: String): String = meetKey?.let { seal(text, it) } ?: text

    fun saveNotes(json: String) {
        set { it.copy(notes = json) }
        // Cancelling the pending save means only the latest notes are stored. The UI is updated at
        // once either way.
        notesJob?.cancel()
        notesJob = scope.launch {
            val key = accessKey()
            // Without an access key the notes stay local only.
            if (key != null) {
                directorySet(UserRoom(key, "notes", json), false)
            }
        }
    }

    // Shared whiteboard: elements go through `sealed`.
    fun boardSync(): Boolean = Signal.send(JSONObject().put("t", "room.board-sync"))

    fun boardSend(elements: String, snap: Boolean): Boolean = Signal.send(
        JSONObject().put("t", "room.board").put("body", sealed(elements)).put("snap", snap)
    )

    private fun caption(pid: Long, name: String, text: String, final: Boolean) {
        // Blank text and lines starting with either marker never reach the transcript.
        if (text.isNotBlank() && !text.startsWith("🔒") && !text.startsWith("⚠")) {
            val line = Caption(pid, name, text, final, System.currentTimeMillis())
            set { state ->
                // A newer line from the same speaker replaces their unfinished one.
                val kept = state.transcript.filterNot { it.pid == pid && !it.final }
                state.copy(transcript = kept + line)
            }
        }
    }

    private fun sendCaption(text: String, final: Boolean) {
        val state = ui.value
        // Captions are sent only while in the meeting with the mic on. Otherwise the recognised
        // text is discarded.
        if (state.phase == Phase.In && state.micOn) {
            val k = meetKey
            // Same fallback as `sealed`: without a key, or if sealing fails, the plain text is
            // sent.
            val body = if (k != null) seal(text, k) ?: text else text
            Signal.send(JSONObject().put("t", "room.caption").put("text", body).put("final", final))
            // The local copy keeps the plain text and is labelled as the speaker's own line.
            state.me?.let { m -> caption(m.pid, m.name + " (you)", text, final) }
        }
    }

    fun captionsOn(lang: String) {
        Captions.sink = { text, isFinal -> sendCaption(text, isFinal) }
        Captions.start(lang)
    }

    fun captionsOff() {
        Captions.off()
    }

    fun transcriptText(): String {
        // Formatted in the device's local time zone.
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        return ui.value.transcript.joinToString("\n") { "[${fmt.format(java.util.Date(it.time))}] ${it.name}: ${it.text}" }
    }

    fun say(text: String, to: Long = 0L) {
        val t = text.trim()
        if (t.isEmpty()) return
        val o = JSONObject().put("t", "room.chat")
        val k = meetKey
        // A to of 0 sends to the whole room; otherwise the message is addressed to that pid.
        Signal.send(o.put("body", if (k != null) seal(t, k) ?: t else t).apply { if (to != 0L) put("to", to) })
    }

    private fun host(
        t: String,
        pid: Long = 0,
        extra: JSONObject.() -> Unit = {}
    ) {
        val o = JSONObject().put("t", t)
        // A pid of 0 means the message carries no target pid.
        if (pid != 0L) o.put("pid", pid)
        o.extra()
        Signal.send(o)
    }

    fun cohost(pid: Long, on: Boolean) = host("room.cohost", pid) { put("on", on) }
    fun makeHost(pid: Long) = host("room.transfer", pid)
    fun camOff(pid: Long, off: Boolean) = host(if (off) "room.cam-off" else "room.cam-allow", pid)
    fun unmuteAllow(pid: Long) = host("room.unmute-allow", pid)
    fun lowerHand(pid: Long) = host("room.lower-hand", pid)
    fun stopShareOf(pid: Long) = host("room.stop-share-of", pid)

    fun report(pid: Long, reason: String, details: String) =
        host("room.report", pid) {
            put("reason", reason)
            if (details.isNotEmpty()) put("details", details)
        }

    fun lowerAll() = host("room.lower-hands")

}
