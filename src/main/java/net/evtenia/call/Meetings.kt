/*
 * Runs one video meeting from a single-threaded coroutine scope. UI actions launch onto `scope`,
 * and server signals arrive in onSignal. joined opens a Janus session, publishes local audio and
 * video on pubPc, and receives other participants' feeds on subPc through addFeeds and subAnswer.
 * Call state is the `ui` StateFlow, changed mostly through `set`, which also reposts the meeting
 * notification. Media objects sit in the mutable fields and leaveNow releases them together. With
 * a meeting key, chat, captions, notes and whiteboard bodies are AES-GCM sealed, and media frames
 * go through frame cryptors that share one key provider, while a monitor loop polls publisher
 * stats and feeds applyQuality.
 */
package net.evtenia.call

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Meeting controller — the bridge between Signal and the Janus SFU.
 * State lives here.
 */
object Meetings {
    private const val TAG = "AlphaMeet"
    /**
     * Sentinel emitted on `board` when a room.board-snap signal arrives, so a collector can tell
     * it apart from a decrypted element payload.
     */
    const val SNAP = "__snapshot__"

    /**
     * The screen state, replaced by new copies rather than edited in place, which lets `set`
     * compare the old and new values field by field.
     */
    val ui = MutableStateFlow(Ui())

    /**
     * The local camera track shown in our own tile; camera() sets it and leaveNow clears it.
     */
    val localVideo = MutableStateFlow<VideoTrack?>(null)
    /**
     * Remote video tracks keyed by Janus feed id; refreshRemote rebuilds the map and dropFeed
     * removes one entry at once.
     */
    val remoteVideo = MutableStateFlow<Map<Long, VideoTrack>>(emptyMap())

    // Single dedicated thread for all WebRTC work.
    private val rtc = Executors.newSingleThreadExecutor { r -> Thread(r, "alphacall-meet") }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, such as the stats
     * monitor; the plain mutable fields below are touched from the one rtc thread this scope runs
     * on.
     */
    internal val scope = CoroutineScope(SupervisorJob() + rtc)
    /**
     * Set by init; joined, camera and leaveNow read it, so init must run before a join.
     */
    internal lateinit var app: Context

    /**
     * Session object for the SFU, created in joined and closed in leaveNow.
     */
    internal var janus: Janus? = null
    /**
     * Janus handle ids for publishing and subscribing; 0 means not attached, and addFeeds uses
     * subH == 0 to choose a subscriber join over a plain subscribe.
     */
    internal var pubH = 0L; internal var subH = 0L
    /**
     * Taken from the publisher join reply and passed back in the subscriber join so the SFU can
     * link both handles.
     */
    private var privateId = 0L
    /**
     * The room's "janus" block (url, token, room, pin), read by joined and addFeeds.
     */
    private var cfg: JSONObject? = null
    /**
     * The room's "rtc" block; iceServers and newPc prefer it over the default config.
     */
    private var iceCfg: JSONObject? = null
    /**
     * Raw decoded meeting key; while it is non-null, chat, captions, board and notes are sealed
     * and a frame key provider is built.
     */
    internal var meetKey: ByteArray? = null
    /**
     * Kept across attempts so a later join without a password reuses the last one given.
     */
    internal var password: String? = null
    /**
     * Created in joined only when a key exists; every sender and receiver cryptor uses it, and
     * leaveNow disposes it.
     */
    private var keyProvider: FrameCryptorKeyProvider? = null
    /**
     * The stats polling loop started by publish; cancelled on restart and in leaveNow.
     */
    private var monitor: Job? = null
    /**
     * The pending notes save, cancelled by the next saveNotes.
     */
    private var notesJob: Job? = null

    /**
     * Publisher connection for our outgoing media; it carries two send-only transceivers created
     * in publish.
     */
    internal var pubPc: PeerConnection? = null
    /**
     * Subscriber connection that receives every subscribed feed; created on the first addFeeds.
     */
    internal var subPc: PeerConnection? = null
    /**
     * Sender of the audio transceiver; setNoise swaps tracks on it without renegotiating.
     */
    internal var aSender: RtpSender? = null
    /**
     * Sender of the video transceiver; swapping its track between camera, screen or null switches
     * what we send without renegotiating.
     */
    internal var vSender: RtpSender? = null
    /**
     * Lobby preview pipeline, kept apart from the in-call camera and released by stopPreviewNow.
     */
    internal var pvHelper: SurfaceTextureHelper? = null
    internal var pvCap: CameraVideoCapturer? = null
    internal var pvSrc: VideoSource? = null
    /**
     * In-call camera capturer, created lazily by camera() and reused by later calls.
     */
    internal var capturer: CameraVideoCapturer? = null
    /**
     * Capture thread helper for the in-call camera, disposed in leaveNow after the capturer.
     */
    private var surfaceHelper: SurfaceTextureHelper? = null
    private var videoSrc: VideoSource? = null
    internal var audioSrc: AudioSource? = null
    internal var videoTrack: VideoTrack? = null
    internal var audioTrack: AudioTrack? = null
    /**
     * Screen-share pipeline: capturer, helper, source and track, all released by stopShareNow.
     */
    internal var shareCap: ScreenCapturerAndroid? = null
    internal var shareHelper: SurfaceTextureHelper? = null
    internal var shareSrc: VideoSource? = null
    internal var shareTrack: VideoTrack? = null
    /**
     * Track rendered in the lobby while previewing; disposed and cleared by stopPreviewNow.
     */
    val preview = MutableStateFlow<VideoTrack?>(null)

    /**
     * Janus stream descriptors keyed by mid, filled by mapStreams; they map subscriber
     * transceivers to feed ids.
     */
    private val streams = ConcurrentHashMap<String, JSONObject>()
    /**
     * Every frame cryptor created for senders and receivers, kept so leaveNow can dispose them
     * all.
     */
    private val cryptors: MutableList<FrameCryptor> = ArrayList()
    /**
     * Receiver ids that already have a decryptor; refreshRemote runs after every renegotiation and
     * skips these so no receiver gets a second one.
     */
    private val sealedReceivers = HashSet<String>()
    /**
     * Salt handed to the frame-cryptor key provider that joined creates.
     */
    private val SALT = "AlphaCall-E2EE-v2".toByteArray(Charsets.UTF_8)

    /**
     * No replay and an unlimited extra buffer, so tryEmit in onSignal always succeeds; with no
     * collector attached the elements are simply not delivered.
     */
    val board = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = Channel.UNLIMITED)

    internal var micBefore = true

    fun init(ctx: Context) {
        // The application context is kept instead of the caller's, because this object outlives
        // any activity.
        app = ctx.applicationContext
        // Preheat the ICE config.
        scope.launch { runCatching { iceServers() } }
        // Room signals reach onSignal only through this collection.
        scope.launch { collectMeetingEvents() }
    }
    /**
     * True from Joining through In, including the Password, Key and Waiting stops; dismiss checks
     * it before clearing the state.
     */
    val busy get() = ui.value.phase !in setOf(Phase.Idle, Phase.Ended)

    fun startPreview(front: Boolean = true): Job = scope.launch {
        // Previewing runs only in the lobby, only after init, and only once at a time.
        if (ui.value.phase != Phase.Idle) return@launch
        if (!::app.isInitialized) return@launch
        if (pvHelper != null) return@launch // already previewing
        // Guarded: a failing camera must not crash the lobby. The camera work is MeetingsPreview.kt's.
        runCatching { net.evtenia.call.startPreview(front) }
    }

    /**
     * Ignored outside Idle; join stops the preview itself through stopPreviewNow.
     */
    fun stopPreview(): Job = scope.launch {
        if (ui.value.phase != Phase.Idle) return@launch
        stopPreviewNow()
    }

    /**
     * Releases the preview in dependency order: the track first, then the capturer (stopped, then
     * disposed), its source, and the helper last. Each step is null-checked, so it does nothing
     * when no preview runs.
     */
    internal fun stopPreviewNow() {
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
        // A null pass leaves the stored password in place, so retries reuse the last one.
        if (pass != null) password = pass
        // Frees the preview camera before the in-call capturer opens one.
        stopPreviewNow()
        // A fresh Ui drops everything left from a previous meeting, such as chat, people and
        // errors.
        ui.value = Ui(phase = Phase.Joining, roomId = roomId, roomName = name, camOn = camOn, e2ee = e2ee)
        try {
            if (e2ee) {
                // A key that fails to decode gives null just like a missing one, because b64u
                // catches the decoder's exception.
                val k = key?.let { b64u(it) }
                if (k == null) {
                    // With E2EE requested but no usable key, the join parks in the Key phase;
                    // withKey later calls join again with the key.
                    ui.value = Ui(phase = Phase.Key, roomId = roomId, roomName = name, camOn = camOn, e2ee = true)
                    return@launch
                }
                // Stored before the join continues, so joined finds it and builds the key
                // provider.
                meetKey = k
            }
            // joinMeeting continues the join with the stored password and the raw key string.
            joinMeeting(roomId, password, key, e2ee, name, camOn, mic, front)
        } catch (e: Throwable) {
            // Any failure during the join is logged and the meeting is torn down with an error.
            Log.w(TAG, "join failed", e)
            teardown("Error")
        }
    }

    fun retryWithPassword(p: String) {
        // The stored key is re-encoded to base64url because join decodes its key argument again.
        join(ui.value.roomId, ui.value.roomName, ui.value.camOn, p, ui.value.e2ee, meetKey?.let { b64u(it) })
    }
    fun withKey(text: String) {
        val r = ui.value
        // Accepts an invite link or a bare key; parseKey returns just the 43-character key part.
        val k = parseKey(text)
        // Remember a recognised key for this room.
        if (k != null) Api.prefs.roomKey(r.roomId, k)
        // When no key is recognised, the raw text is passed on and join tries to decode it itself,
        // falling back to the Key phase if that fails.
        join(r.roomId, r.roomName, r.camOn, password, true, k ?: text)
    }
    /**
     * Runs the teardown on the meeting thread with no error text.
     */
    fun leave(): Job = scope.launch { teardown(null) }
    fun endForAll(): Job = scope.launch { teardown(null) }
    fun dismiss() {
        // Does nothing during a meeting; afterwards it resets to an empty Idle state.
        if (!busy) ui.value = Ui()
    }

    // -- Controls ----------------------------------------------------

    fun toggleMic(): Job = scope.launch { toggleMicJob() }

    fun toggleCam(): Job = scope.launch { meetingsToggleCam() }

    fun flipCam(): Job = scope.launch { flipCamJob() }

    fun toggleSpeaker(): Job = scope.launch { toggleSpeakerJob() }

    fun toggleHand(): Job = scope.launch { meetingsToggleHand() }

    /**
     * Reactions are sent as plain JSON and are not sealed, even when a meeting key is set.
     */
    fun react(emoji: String) {
        val msg = org.json.JSONObject().put("t", "room.react").put("emoji", emoji)
        Signal.send(msg)
    }

    // Opens an "e2e:"-sealed body with the room key: 12-byte IV, then the
    // GCM ciphertext and tag. Without a key only plain bodies pass.
    private fun openSealed(body: String): String? {
        // An empty body gives null, whether or not there is a key.
        if (body.isEmpty()) return null
        // Without a key a sealed body cannot be opened and gives null, while a plain body passes
        // through unchanged.
        val k = meetKey ?: return if (body.startsWith("e2e:")) null else body
        // With a key, unsealed bodies are rejected so plain content is not shown in an encrypted
        // room.
        if (!body.startsWith("e2e:")) return null
        val b = b64u(body.removePrefix("e2e:")) ?: return null
        // 29 bytes is the smallest accepted buffer: 12-byte IV plus 16-byte tag plus at least one
        // byte of text.
        if (b.size < 29) return null
        return runCatching {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is the first 12 bytes of the buffer, and the tag is 128 bits.
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), GCMParameterSpec(128, b, 0, 12))
            // A wrong key or altered data makes doFinal throw, which runCatching turns into null.
            String(c.doFinal(b, 12, b.size - 12), Charsets.UTF_8)
        }.getOrNull()
    }

    /**
     * With no key the text goes out as is; otherwise it gets the e2e: envelope from seal.
     */
    internal fun sealed(text: String): String = meetKey?.let { seal(text, it) } ?: text

    fun saveNotes(json: String) {
        // The local state shows the new notes at once; the network save follows.
        set { it.copy(notes = json) }
        // Cancelling the previous save job means a quick run of edits ends with the latest one
        // being pushed.
        notesJob?.cancel()
        notesJob = scope.launch { net.evtenia.call.saveNotes(json) }
    }

    // Shared whiteboard: elements go through `sealed`.
    fun boardSync(): Boolean = Signal.send(JSONObject().put("t", "room.board-sync"))

    /**
     * The snap flag is passed through unchanged; the result is whatever Signal.send returns.
     */
    fun boardSend(elements: String, snap: Boolean): Boolean = Signal.send(
        JSONObject().put("t", "room.board").put("body", sealed(elements)).put("snap", snap)
    )

    private fun caption(pid: Long, name: String, text: String, final: Boolean) {
        // Skips blank text and readChat's placeholders (lock or warning prefix), so undecryptable
        // captions never enter the transcript.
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
        // Captions are sent only while in the call with the mic on, so speech recognised while
        // muted is dropped.
        if (state.phase == Phase.In && state.micOn) {
            val k = meetKey
            val body = if (k != null) seal(text, k) ?: text else text
            Signal.send(JSONObject().put("t", "room.caption").put("text", body).put("final", final))
            // Our own line goes into the transcript locally, unsealed and with " (you)" added,
            // since no echo of it is handled here.
            state.me?.let { m -> caption(m.pid, m.name + " (you)", text, final) }
        }
    }

    fun captionsOn(lang: String) {
        // The sink is wired before start so the first recognised text already reaches sendCaption.
        Captions.sink = { text, isFinal -> sendCaption(text, isFinal) }
        Captions.start(lang)
    }

    fun captionsOff() {
        Captions.off()
    }

    fun transcriptText(): String {
        // Times come from each line's epoch millis in the device's time zone, giving lines like
        // "[14:05:09] name: text".
        val fmt = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
        return ui.value.transcript.joinToString("\n") { "[${fmt.format(java.util.Date(it.at))}] ${it.name}: ${it.text}" }
    }

    fun say(text: String, to: Long = 0L) {
        val t = text.trim()
        // Whitespace-only messages are dropped before anything is sent.
        if (t.isEmpty()) return
        val o = JSONObject().put("t", "room.chat")
        val k = meetKey
        // to == 0 sends to the whole room; any other pid adds a "to" field for a direct message.
        Signal.send(o.put("body", if (k != null) seal(t, k) ?: t else t).apply { if (to != 0L) put("to", to) })
    }

    private fun host(
        t: String,
        pid: Long = 0,
        extra: JSONObject.() -> Unit = {}
    ) {
        // Builds the command object; a pid of 0 is left out, and the extra block can add fields
        // before sending.
        val o = JSONObject().put("t", t)
        if (pid != 0L) o.put("pid", pid)
        o.extra()
        Signal.send(o)
    }

    /**
     * Grants or revokes cohost for one participant.
     */
    fun cohost(pid: Long, on: Boolean) = host("room.cohost", pid) { put("on", on) }
    fun makeHost(pid: Long) = host("room.transfer", pid)
    /**
     * One call covers both directions, choosing room.cam-off or room.cam-allow.
     */
    fun camOff(pid: Long, off: Boolean) = host(if (off) "room.cam-off" else "room.cam-allow", pid)
    fun unmuteAllow(pid: Long) = host("room.unmute-allow", pid)
    fun lowerHand(pid: Long) = host("room.lower-hand", pid)
    fun stopShareOf(pid: Long) = host("room.stop-share-of", pid)

    fun report(pid: Long, reason: String, details: String) =
        host("room.report", pid) {
            put("reason", reason)
            // Empty details are left out of the report object.
            if (details.isNotEmpty()) put("details", details)
        }

    fun lowerAll() = host("room.lower-hands")

    /** Set by the UI so we only bump the unread badge while the sheet is closed. */
    internal var visible = false

    // ── host controls ─────────────────────────────────────────────────────────────

    fun lock(on: Boolean) = host("room.lock") { put("locked", on) }

    /**
     * SpotlightBlock(pid) supplies the fields that go into the room.spotlight command.
     */
    fun spotlight(pid: Long) = host("room.spotlight", extra = SpotlightBlock(pid))

    /** Host: change room permissions; only the values that are given are sent. */
    fun setPerms(chat: String? = null, share: String? = null, unmute: Boolean? = null, video: Boolean? = null) =
        host("room.perms", extra = SetPermsBlock(chat, share, unmute, video))

    /**
     * Only changes this client's state; no signal is sent.
     */
    fun pin(pid: Long) = set { it.copy(pinned = pid) }
    /** Called by the UI when the chat sheet opens or closes; opening it clears the unread count. */
    fun chatSeen(v: Boolean) { visible = v; if (v) set { it.copy(unread = 0) } }

    /** Host: put a knocker into the call or turn them away. */
    fun admit(lid: String, yes: Boolean) {
        // The knock is identified by its lobby id, and yes chooses room.admit or room.deny.
        Signal.send(JSONObject().put("t", if (yes) "room.admit" else "room.deny").put("lid", lid)) }

    /** Host: mute one participant, remove one participant, or mute everyone. */
    fun muteOther(pid: Long) {
        // Asks the server to mute the participant with this pid.
        Signal.send(JSONObject().put("t", "room.mute").put("pid", pid)) }
    fun remove(pid: Long) {
        // Asks the server to remove the participant with this pid.
        Signal.send(JSONObject().put("t", "room.remove").put("pid", pid)) }
    fun muteAll() {
        // Asks the server to mute everyone in the room.
        Signal.send(JSONObject().put("t", "room.mute-all")) }

    // ── signals ───────────────────────────────────────────────────────────────────

    /** Applies one server signal to the call state; signals for another room are ignored. */
    @Suppress("DEPRECATION")
    internal suspend fun onSignal(m: JSONObject) {
        // s is a snapshot taken at entry; checks below use it, while each set lambda sees the
        // current state.
        val t = m.optString("t"); val s = ui.value
        // The connection died; that only ends the call if we were actually in one.
        if (t == "socket.closed") {
            if (s.phase == Phase.In) set { it.copy(phase = Phase.Ended, error = "The connection dropped. Try again.") }
            return
        }
        val r = m.opt("room") as? JSONObject
        // The room id comes from a nested room object or from a top-level "room" string.
        val rid = r?.optString("id") ?: m.optString("room")
        // Nothing but socket.closed is applied while Idle.
        if (s.phase == Phase.Idle) return
        // Signals with no room id pass; ones for a different room are dropped.
        if (rid.isNotEmpty() && rid != s.roomId) return
        when (t) {
            "room.invited" -> Unit
            "room.joined" -> joined(m)
            "room.knock-gone" -> { val lid = m.optString("lid"); set(RemoveKnock(lid)) }
            "room.person" -> m.optJSONObject("person")?.let { j -> member(j).let { p ->
                val isMe = s.me != null && p.pid == s.me.pid
                // The sender's own record updates `me`; anyone else replaces the entry with the
                // same pid, and the list is re-sorted by join time.
                set { cur ->
                    if (isMe) cur.copy(me = p) else cur.copy(people = (cur.people.filter { o -> o.pid != p.pid } + p).sortedBy { o -> o.joined }) } } }
            "room.person-joined" -> m.optJSONObject("person")?.let { j -> val p = member(j)
                // Upserts by pid, so a repeated join signal does not duplicate a tile.
                set { it.copy(people = (it.people.filter { o -> o.pid != p.pid } + p).sortedBy { o -> o.joined }) } }
            "room.person-left" -> { val pid = m.optLong("pid"); set(RemoveMemberByPid(pid)); dropFeed(pid) }
            "room.hands-lowered" -> set {
                // Clears the hand flag on every participant and on ourselves.
                it.copy(people = it.people.map { o -> o.copy(hand = false) }, me = it.me?.copy(hand = false)) }
            "room.knock" -> {
                // A missing flag array becomes an empty list.
                val k = Knock(m.optString("lid"), m.optString("name"), m.optBoolean("member"),
                    m.optJSONArray("flag")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList())
                set(ReplaceKnock(k))
            }
            "room.chat" -> m.optJSONObject("msg")?.let { c ->
                val msg = line(c, s.me?.pid)
                // unread rises only while the chat sheet is closed (visible false).
                set { it.copy(chat = it.chat + msg, unread = if (visible) it.unread else it.unread + 1) }
            }
            "room.react" -> { val r = Reaction(m.optLong("pid"), m.optString("emoji"), SystemClock.elapsedRealtime())
                // Appends the reaction with a monotonic timestamp.
                set { it.copy(reactions = it.reactions + r) }
                // Each reaction floats for a moment, then the oldest one is dropped.
                scope.launch { delay(3000); set { it.copy(reactions = it.reactions.drop(1)) } } }
            "room.notes" -> (openSealed(m.optString("notes")))?.let { n -> set { x -> x.copy(notes = n) } }
            "room.denied" -> if (m.optBoolean("password")) set { it.copy(phase = Phase.Password, knockRole = m.optString("role", "guest")) } else {
                // The server already refused us, so leaveNow is told not to send room.leave; the
                // password case instead moves to Password with a role defaulting to guest.
                leaveNow(false); set { it.copy(phase = Phase.Ended, error = "The host didn't let you in.") } }
            "room.removed" -> { leaveNow(false); set { it.copy(phase = Phase.Ended, error = "You were removed from the room.") } }
            "room.waiting" -> set { it.copy(phase = Phase.Waiting) }
            "room.ended" -> { leaveNow(false); set { it.copy(phase = Phase.Ended, error = "The call has ended.") } }
            "room.error" -> set { it.copy(error = "Couldn't join. Try again.") }
            "room.board" -> openSealed(m.optString("body"))?.let { board.tryEmit(it) }
            "room.board-log" -> m.optJSONArray("items")?.let { a ->
                for (i in 0 until a.length()) openSealed(a.optString(i))?.let { board.tryEmit(it) } }
            "room.board-snap" -> board.tryEmit(SNAP)
            "room.promoted" -> {
                // Lobby entries from a promotion are built with member = false.
                val lb = m.optJSONArray("lobby").objs().map { o -> Knock(o.optString("lid"), o.optString("name"), false) }
                // The role defaults to cohost when the signal has none.
                val role = m.optString("role", "cohost")
                // The lobby sent with the promotion replaces ours.
                set(ChangeRole(role, lb)) }
            "room.demoted" -> set { it.copy(me = it.me?.copy(role = "guest"), lobby = emptyList()) }
            "room.force-mute" -> { audioTrack?.setEnabled(false); set { it.copy(micOn = false, forcedMute = true) }; state() }
            "room.unmute-ok" -> set { it.copy(forcedMute = false) }
            // Stop the capturer as well, so the camera is really released.
            "room.force-cam-off" -> { videoTrack?.setEnabled(false); runCatching { capturer?.stopCapture() }
                // The UI shows the camera as forced off until room.cam-ok arrives, and state()
                // pushes the change to the room.
                set { it.copy(camOn = false, camForced = true) }; state() }
            "room.settings" -> if (m.has("locked")) set { it.copy(locked = m.optBoolean("locked"), perms = perms(m.optJSONObject("perms"))) }
            "room.perms" -> set { it.copy(perms = perms(m.optJSONObject("perms"))) }
            "room.caption" -> caption(m.optLong("pid"), s.people.firstOrNull { o -> o.pid == m.optLong("pid") }?.name ?: "Someone", readChat(m.optString("text")), m.optBoolean("final"))
            "room.flagged" -> set { it.copy(moderation = m, flaggedWhy = m.optJSONArray("why")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList()) }
            "room.cam-ok" -> set { it.copy(camOn = true, camForced = false) }
            "room.stop-share" -> { stopShareNow(true); set { it.copy(moderation = m) } }
            "room.note" -> set { x -> val d = m.optJSONObject("d") ?: org.json.JSONObject()
                // Upserts a note by id as a (body, name) pair; a signal without "d" stores an
                // entry under the empty id.
                x.copy(roomNotes = x.roomNotes + (d.optString("id") to (d.optString("body") to d.optString("name")))) }
            "room.spotlight" -> set { it.copy(spotlight = m.optLong("id")) }
            else -> Unit
        }
    }

    // ── parsing ───────────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    internal fun member(j: JSONObject) = Member(j.optLong("pid"), j.optString("name"),
        if (j.isNull("uid")) null else j.optLong("uid"),
        j.optString("avatar").ifBlank { null }.let { if (it == "null") null else it },
        j.optString("role", "member"), j.optBoolean("muted"), j.optBoolean("video", true), j.optLong("hand") > 0,
        forcedMute = j.optBoolean("forcedMute"), forcedCamOff = j.optBoolean("forcedCamOff"),
        joined = j.optLong("joined"), username = j.optString("username").ifBlank { null }.let { if (it == "null") null else it },
        sharing = j.optBoolean("sharing"))

    /**
     * A missing perms object and each missing key fall back to the same defaults: chat and share
     * "all", unmute and video allowed.
     */
    internal fun perms(j: JSONObject?) = if (j == null)
        Perms() else
        Perms(j.optString("chat", "all"), j.optString("share", "all"),
        j.optBoolean("unmute", true), j.optBoolean("video", true))

    /**
     * mine is true only when we know our pid and it matches the sender; the body goes through
     * readChat, so the list holds placeholders for lines that cannot be read.
     */
    private fun line(c: JSONObject, me: Long?) = Line(
        c.optString("id"), c.optLong("pid"), c.optString("name"),
        readChat(c.optString("body")), c.optLong("created"), me != null && c.optLong("pid") == me,
        c.optLong("to"), c.optString("toName"))

    /**
     * Handles room.joined: stores the SFU and ICE config, checks the key, sets up frame
     * encryption, fills the state, then joins Janus as publisher and subscribes to the feeds
     * already there.
     */
    private suspend fun joined(m: JSONObject) {
        // Missing room or me objects become empty objects rather than failing.
        val room = m.optJSONObject("room") ?: JSONObject()
        val me = member(m.optJSONObject("me") ?: JSONObject())
        cfg = m.optJSONObject("janus")
        iceCfg = m.optJSONObject("rtc")
        val lobby = m.optJSONArray("lobby").objs().map { Knock(it.optString("lid"), it.optString("name"), false) }
        val chat = m.optJSONArray("chat").objs().map { line(it, me.pid) }
        // An encrypted room joined without a key is left again, and an error is shown instead of
        // joining unencrypted.
        if (room.optBoolean("e2ee") && meetKey == null) {
            Signal.send(JSONObject().put("t", "room.leave"))
            set { it.copy(error = app.getString(R.string.meet_err_link_no_key)) }
            return
        }
        if (meetKey != null) {
            // The shared key sits at index 0, the index every sender and receiver cryptor selects.
            val kp = FrameCryptorFactory.createFrameCryptorKeyProvider(true, SALT, 0, ByteArray(0), -1, 16, true)
            kp.setSharedKey(0, meetKey)
            keyProvider = kp
        }
        // The title comes from the sealed "notes" field and is empty when it cannot be opened.
        val decryptedTitle = openSealed(m.optString("notes")) ?: ""
        set { it.copy(title = decryptedTitle) }
        set(JoinedUiState(room, m, me, chat, lobby))
        // Audio routing and the foreground service start before the SFU connects.
        Calls.startAudio(ui.value.speaker)
        CallService.start(app, ui.value.camOn)

        try {
            // With no "janus" block, error() throws and the catch below handles it.
            val c = cfg ?: error("no SFU")
            val j = Janus(c.optString("url"), c.optString("token")) { onJanus(it) }
            janus = j
            // Opening must finish within 15 s; a timeout throws and lands in the catch below.
            withTimeout(15000) { j.open() }
            pubH = j.attach()
            // Joins as publisher with our pid as the Janus id, which is why person-left can pass a
            // pid straight to dropFeed as a feed id.
            val joinReply = j.message(pubH, JSONObject()
                .put("request", "join").put("ptype", "publisher")
                .put("room", c.opt("room")).put("pin", c.optString("pin"))
                .put("id", me.pid).put("display", me.name))
            val data = joinReply.optJSONObject("plugindata")?.optJSONObject("data") ?: JSONObject()
            // The plugin reports failure inside data; it is turned into an exception so the catch
            // runs.
            if (data.has("error")) throw IllegalStateException(data.optString("error"))
            // Needed later by addFeeds for the subscriber join.
            privateId = data.optLong("private_id")
            // Publishing comes first, then subscribing to the publishers listed in the reply, then
            // pushing our mic and camera state.
            publish()
            addFeeds(data.optJSONArray("publishers"))
            state()
        } catch (e: Exception) {
            Log.w(TAG, "join", e)
            // leaveNow(true) also tells the room we left; the error text shows the exception
            // message, or a stock string when there is none.
            leaveNow(true)
            set { it.copy(error = e.message ?: app.getString(R.string.meet_err_sfu)) }
        }
    }

    /** Push my muted/video/sharing state to the room. */
    fun state() {
        // Does nothing outside In; video is reported on while either the camera or a screen share
        // is sending.
        val u = ui.value
        if (u.phase != Phase.In) return
        Signal.send(JSONObject().put("t", "room.state").put("muted", !u.micOn).put("video", u.camOn || u.sharing).put("sharing", u.sharing))
    }

    // ── screen sharing ────────────────────────────
    // The publisher's video sender is swapped between the camera track and the screen track.

    fun startShare(data: Intent) = scope.launch { meetingsStartShare(data) }

    fun stopShare() = scope.launch { meetingsStopShare() }

    /** Stops screen capture, releases its resources and restores the camera on the video sender. */
    internal fun stopShareNow(fromMeeting: Boolean) {
        // Remembers whether a share was running; the sender and state change only in that case,
        // while the resources are cleared either way.
        val had = shareCap != null
        runCatching { shareCap?.stopCapture() }
        shareCap?.dispose(); shareCap = null
        shareTrack?.let { runCatching { it.dispose() } }; shareTrack = null
        shareSrc?.dispose(); shareSrc = null
        shareHelper?.dispose(); shareHelper = null
        if (had) {
            // Puts the camera track back when the camera is on, otherwise sends no video.
            vSender?.setTrack(if (ui.value.camOn) videoTrack else null, false)
            set { it.copy(sharing = false) }
            // Only a share stopped during a meeting is pushed to the room; leaveNow passes false.
            if (fromMeeting) state()
            // refresh the foreground service for the current camera state
            if (ui.value.phase == Phase.In) CallService.start(app, ui.value.camOn, false)
        }
    }

    // ── Janus / feed plumbing ────────

    fun onJanus(m: JSONObject) = scope.launch { handleJanusEvent(m) }

    private fun iceServers(): List<PeerConnection.IceServer> {
        // Room-provided ICE config first, then the one from Signal.
        val rtc = iceCfg ?: Signal.rtc ?: JSONObject()
        return rtc.optJSONArray("iceServers").objs().map {
            // "urls" may be an array or a single string; a missing username or credential becomes
            // "".
            val b = PeerConnection.IceServer.builder(it.optJSONArray("urls")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } }
                ?: listOf(it.optString("urls")))
                .setUsername(it.optString("username", ""))
                .setPassword(it.optString("credential", ""))
            b.createIceServer()
        }
    }

    /** Builds a PeerConnection with the room's ICE config. */
    private fun newPc(handle: () -> Long, onTrack: (() -> Unit)? = null): PeerConnection {
        // With no room config, the transport policy falls back to ALL.
        val rtc = iceCfg ?: JSONObject()
        // Max-bundle and required RTCP mux put all media of a connection on one transport.
        val cfgp = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // "relay" limits ICE to TURN candidates; any other value allows every candidate type.
            iceTransportsType = if (rtc.optString("iceTransportPolicy") == "relay") PeerConnection.IceTransportsType.RELAY
                else PeerConnection.IceTransportsType.ALL
        }
        // The factory can return null, which is turned into an exception.
        return Calls.factory().createPeerConnection(cfgp, PeerObserver(handle, onTrack))
            ?: error("WebRTC is unavailable")
    }

    internal suspend fun publish() {
        // A republish replaces the old publisher connection instead of adding a second one.
        pubPc?.dispose()
        pubPc = null
        val pc = newPc(PubHProvider)
        pubPc = pc
        val factory = Calls.factory()
        // The audio track survives republishing and is built only once per meeting, or rebuilt by
        // setNoise.
        if (audioTrack == null) {
            audioSrc = factory.createAudioSource(audioConstraints())
            audioTrack = factory.createAudioTrack("ma0", audioSrc)
        }
        // The track's enabled flag follows the mic state, so a muted user publishes silence.
        audioTrack?.setEnabled(ui.value.micOn)
        // Send-only transceivers sharing the stream id "m0", so audio and video belong to one stream.
        val sid = listOf("m0")
        val audX = pc.addTransceiver(audioTrack,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, sid))
        aSender = audX.sender
        // The video transceiver starts without a track; camera(), or the existing track, fills it
        // just below.
        val vidX = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, sid))
        vSender = vidX.sender
        // With a key, each sender gets an AES-GCM encryptor under participant id "me" at key index
        // 0.
        keyProvider?.let { kp ->
            listOfNotNull(aSender, vSender).forEach { sr: RtpSender ->
                val c = FrameCryptorFactory.createFrameCryptorForRtpSender(
                    Calls.factory(), sr, "me", FrameCryptorAlgorithm.AES_GCM, kp)
                c.setKeyIndex(0); c.setEnabled(true); cryptors += c
            }
        }
        // camera() creates or restarts the capturer when the camera is on; otherwise an existing
        // track is still attached.
        if (ui.value.camOn) camera() else videoTrack?.let { vSender?.setTrack(it, false) }

        // The offer goes to Janus in a configure request, and the answer comes back in the reply's
        // jsep.
        val offer = pc.create(true)
        pc.setLocal(offer)
        val ans = janus!!.message(pubH,
            JSONObject().put("request", "configure").put("audio", true).put("video", true),
            JSONObject().put("type", "offer").put("sdp", offer.description))
        // A reply without jsep leaves the remote description unset.
        ans.optJSONObject("jsep")?.let {
            pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, it.optString("sdp")))
        }

        // Forced so the first bitrate and frame-rate limits are applied to the new senders.
        applyQuality(force = true)
        startMonitor()
    }

    internal fun audioConstraints(): MediaConstraints {
        val mc = MediaConstraints()
        // The boolean pref becomes "true" or "false" for both noise suppression and typing
        // detection; echo cancellation, gain control and the high-pass filter are always
        // requested.
        val noise = Api.prefs.mNoise.toString()
        mc.mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
        mc.mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        mc.mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        mc.mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", noise))
        mc.mandatory.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", noise))
        return mc
    }

    // Noise suppression is fixed when an audio source is created, so a live mic track is rebuilt.
    fun setNoise(on: Boolean): Job = scope.launch {
        // The pref is saved even with no live track, so the next publish picks it up.
        Api.prefs.mNoise = on
        val old = audioTrack ?: return@launch
        val oldSrc = audioSrc
        val factory = Calls.factory()
        audioSrc = factory.createAudioSource(audioConstraints())
        audioTrack = factory.createAudioTrack("ma0", audioSrc)
        audioTrack?.setEnabled(ui.value.micOn)
        // The sender moves to the new track before the old one and its source are disposed.
        aSender?.setTrack(audioTrack, false)
        old.dispose(); oldSrc?.dispose()
    }

    // Resolve the send ladder for the current state + user prefs. 0 == stop publishing video (but keep
    // audio).
    private fun targetSend(u: Ui): Int {
        // Audio-only, chosen by the user or by the monitor, always means target 0.
        if (u.audioOnly || u.autoAudioOnly) return 0
        // A fixed quality pref sets the cap; any other value, such as "auto", leaves it to the
        // network level.
        val cap = when (Api.prefs.mQuality) { "1080" -> 1080; "720" -> 720; "360" -> 360; else -> null }
        // Example: no fixed cap and net Weak gives 360; a net not measured yet gives 720.
        var t = cap ?: when (u.net) { Net.Excellent, Net.Good -> 720; Net.Weak, Net.VeryWeak -> 360; else -> 720 }
        // Example: "auto" with Excellent network and neither low-data nor battery saver gives
        // 1080.
        if (Api.prefs.mQuality == "auto" && u.net == Net.Excellent && !Api.prefs.mLowData && !Api.prefs.mBattery) t = 1080
        // Example: a fixed "1080" with battery saver on is clamped to 360.
        if (Api.prefs.mLowData || Api.prefs.mBattery) t = minOf(t, 360)
        return t
    }

    // force = true re-applies the send settings even when the target is unchanged.
    internal fun applyQuality(force: Boolean = false) {
        val u = ui.value
        // Does nothing outside In, so calls made during joining or after leaving change nothing.
        if (u.phase != Phase.In) return
        val target = targetSend(u)
        // appliedSend starts at -1, so the first call always applies.
        if (force || target != appliedSend) {
            appliedSend = target

            // (1) change what we publish. When stopping (target == 0) and not sharing the screen, null the
            // sent video track while audio keeps going; a later target > 0 puts the camera track back.
            val (w, h) = when (target) { 1080 -> 1920 to 1080; 720 -> 1280 to 720; else -> 640 to 360 }
            // Battery saver caps the rate at 15 fps; otherwise 1080 gets 30 and lower targets 24.
            val fps = if (Api.prefs.mBattery) 15 else if (target == 1080) 30 else 24
            if (target == 0) {
                // While sharing, the sender keeps the screen track even at target 0.
                if (!u.sharing) vSender?.setTrack(null, false)      // stop sending video only (keep audio)
            } else {
                if (u.camOn && !u.sharing) {
                    // The capturer is switched to the new size, and the camera track goes back on
                    // the sender.
                    capturer?.changeCaptureFormat(w, h, fps)
                    vSender?.setTrack(videoTrack, false)
                }
                // Caps the first encoding: 2.8 Mb/s at 1080, 1.3 Mb/s at 720, 450 kb/s otherwise;
                // failures are ignored.
                vSender?.let { s -> runCatching {
                    val p = s.parameters; p.encodings.firstOrNull()?.let { e ->
                        e.maxBitrateBps = when (target) { 1080 -> 2_800_000; 720 -> 1_300_000; else -> 450_000 }
                        e.maxFramerate = fps
                    }; s.setParameters(p) }
                }
            }
            aSender?.let { s -> runCatching {
                val p = s.parameters; p.encodings.firstOrNull()?.let {
                    // Audio is capped at 20 kb/s in low-data mode or on a very weak link,
                    // otherwise 48 kb/s.
                    it.maxBitrateBps = if (Api.prefs.mLowData || u.net == Net.VeryWeak) 20_000 else 48_000
                }; s.setParameters(p) }
            }
            set { it.copy(sending = target) }
        }

        // (2) ask the subscription for the matching simulcast layer of each video stream; only the
        // focused feed may get the top layer, and no video is requested while audio-only.
        val pc = subPc ?: return
        // In audio-only, every video stream is requested with send = false, so the SFU stops
        // forwarding video.
        val autoA = u.audioOnly || u.autoAudioOnly
        // Layer 0 for low-data, battery or weak links, 1 for Good, 2 for Excellent or not yet
        // measured.
        val sub = if (Api.prefs.mLowData || Api.prefs.mBattery || u.net == Net.Weak || u.net == Net.VeryWeak) 0
                  else if (u.net == Net.Good) 1 else 2
        val configs = JSONArray()
        runCatching { pc.transceivers }.getOrDefault(emptyList()).forEach { tr ->
            if (tr.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return@forEach
            val mid = tr.mid ?: return@forEach
            val feed = streams[mid]?.optLong("feed_id") ?: return@forEach
            // Example: net Excellent and focus 5 requests layer 2 for feed 5 and layer 1 for every
            // other feed; on Weak, all get 0.
            val focused = feed == u.focus
            configs.put(JSONObject().put("mid", mid).put("send", !autoA)
                .put("substream", if (focused) sub else minOf(sub, 1)).put("temporal", 2))
        }
        // The serialised request list doubles as a change key, so an identical request is not sent
        // twice and an empty one is never sent.
        val key = configs.toString()
        if (key != appliedRecv && configs.length() > 0) {
            appliedRecv = key
            // Sent from its own coroutine so applyQuality does not suspend; a failed request is
            // ignored.
            scope.launch { runCatching { janus!!.message(subH, JSONObject().put("request", "configure").put("streams", configs)) } }
        }
    }

    // Poll the publisher connection's stats for the actual bitrate and drive the adaptive ladder.
    private fun startMonitor() {
        // Only one monitor loop runs at a time.
        monitor?.cancel()
        // Previous byte counts live in the loop's closure and restart at zero with each monitor.
        var lastTs = 0L; var lastBytes = 0L; var lastV = 0L; var lastA = 0L
        var bad = 0; var good = 0
        monitor = scope.launch {
            // The loop ends on its own once the phase leaves In.
            while (isActive && ui.value.phase == Phase.In) {
                val s = runCatching { statsReports(pubPc) }.getOrNull()
                if (s != null) {
                    // The network level is written only when it changes, which avoids needless
                    // state updates.
                    val net = netQuality(s); if (net != ui.value.net) set { it.copy(net = net) }
                    var bytes = 0L; var v = 0L; var a = 0L; var loss = 0.0; var rtt = 0.0; var rttN = 0
                    s.forEach { r ->
                        when (r.type) {
                            "outbound-rtp" -> { bytes += r.longOf("bytesSent");
                                // Video and audio bytes are picked by whether the report id
                                // contains "Video" or "Audio"; bytes totals every outbound report.
                                if (r.id.contains("Video")) v = r.longOf("bytesSent") else if (r.id.contains("Audio")) a = r.longOf("bytesSent") }
                            "remote-inbound-rtp" -> { loss = maxOf(loss, r.dbl("fractionLost")); val t = r.dbl("roundTripTime"); if (t > 0) { rtt += t; rttN++ } }
                        }
                    }
                    // Stats timestamps are in microseconds.
                    val now = s.timestamp
                    // Rates need a previous sample, forward time and growing byte counts; the
                    // first sample is only stored.
                    if (lastTs > 0 && now > lastTs && bytes > lastBytes) {
                        // Bits divided by milliseconds gives kb/s: 125,000 bytes over 1,000,000 µs
                        // is 1,000,000 bits / 1000 ms = 1000 kb/s.
                        val kbps = ((bytes - lastBytes) * 8 / ((now - lastTs) / 1000.0)).toInt()
                        val vk = if (lastV > 0) ((v - lastV) * 8 / ((now - lastTs) / 1000.0)).toInt() else 0
                        val ak = if (lastA > 0) ((a - lastA) * 8 / ((now - lastTs) / 1000.0)).toInt() else 0
                        // Loss is stored as a percentage and rtt as whole milliseconds; rtt stays
                        // null without a sample.
                        set { it.copy(stats = it.stats.copy(totalKbps = kbps, videoKbps = vk, audioKbps = ak, loss = loss * 100, rtt = if (rttN > 0) (rtt / rttN * 1000).toInt() else null)) }
                    }
                    lastTs = now; lastBytes = bytes; lastV = v; lastA = a

                    // ---- adaptive bitrate ladder with hysteresis (clamped by the resolution cap) ----
                    val lt1 = targetSend(ui.value)
                    // Loss above 8% counts as bad and below 2% as good; anything between leaves
                    // both counters as they are.
                    if (loss > 0.08) { bad++; good = 0 } else if (loss < 0.02) { good++; bad = 0 }
                    // Two bad samples drop a 720/1080 level to 360, and four good samples raise
                    // 360 to 720.
                    val lt2 = when { bad >= 2 -> if (lt1 >= 720) 360 else lt1; good >= 4 -> if (lt1 <= 360) 720 else lt1; else -> lt1 }
                    // When the ladder moves and video isn't auto-disabled, autoQuality is flagged
                    // and the send settings are re-applied.
                    if (lt2 != lt1 && !ui.value.autoAudioOnly) { set { it.copy(autoQuality = true) }; applyQuality(force = false) }
                    // ---- adaptive audio-only (only in audio-only pref, add hysteresis) ----
                    if (ui.value.audioOnly) {
                        // Under the audio-only pref, a low ladder level turns on auto audio-only
                        // and resets the good count; six good samples in a row are needed to turn
                        // it off again.
                        if (lt2 <= 360) { good = 0; if (!ui.value.autoAudioOnly) set { it.copy(autoAudioOnly = true) } }
                        else if (ui.value.autoAudioOnly && good >= 6) set { it.copy(autoAudioOnly = false) }
                    } else if (ui.value.autoAudioOnly) set { it.copy(autoAudioOnly = false) }
                }
                // poll ~1s cadence, ~4s under battery saver.
                repeat(if (Api.prefs.mBattery) 4 else 1) { delay(1000) }
            }
        }
    }

    // One getStats call as a suspend call (StatsReportCallback bridges it); null without a connection.
    private suspend fun statsReports(pc: PeerConnection?): RTCStatsReport? =
        pc?.let { suspendCancellableCoroutine { k -> it.getStats(StatsReportCallback(k)) } }
    /**
     * Iterates every stats entry of one report.
     */
    private fun RTCStatsReport.forEach(f: (RTCStats) -> Unit) = statsMap.values.forEach(f)
    private val RTCStatsReport.timestamp get() = timestampUs
    /**
     * A missing or non-numeric stats member reads as 0.
     */
    private fun RTCStats.longOf(k: String) = (members[k] as? Number)?.toLong() ?: 0L
    private fun RTCStats.dbl(k: String) = (members[k] as? Number)?.toDouble() ?: 0.0

    // Network level of one publisher report, with MeetingsMonitor's limits (rtt in ms, loss in %, estimate in bps).
    private fun netQuality(s: RTCStatsReport): Net {
        // out starts at the largest double, so without a bandwidth estimate the bitrate checks
        // never trigger.
        var rtt = 0.0; var loss = 0.0; var out = Double.MAX_VALUE
        s.forEach { r -> when (r.type) {
            "remote-inbound-rtp" -> { loss = maxOf(loss, r.dbl("fractionLost") * 100); rtt = maxOf(rtt, r.dbl("roundTripTime") * 1000) }
            "candidate-pair" -> if (r.members.containsKey("availableOutgoingBitrate")) out = r.dbl("availableOutgoingBitrate")
        } }
        return when {
            // The first match wins; example: rtt 250 ms, loss 1%, estimate 2 Mb/s gives Good.
            rtt > 800 || loss > 15 || out < 150_000 -> Net.VeryWeak
            rtt > 400 || loss > 6 || out < 500_000 -> Net.Weak
            rtt > 200 || loss > 2 -> Net.Good
            else -> Net.Excellent
        }
    }

    // ---- user preference changes (applied live, no renegotiation) ------------------------
    fun setQuality(q: String) { Api.prefs.mQuality = q; scope.launch { applyQuality(force = true) } }
    /**
     * Like setQuality, the pref is stored first and the send settings are then forced.
     */
    fun setLowData(on: Boolean) { Api.prefs.mLowData = on; scope.launch { applyQuality(force = true) } }
    fun setBattery(on: Boolean) { Api.prefs.mBattery = on; scope.launch { applyQuality(force = true) } }
    // ---- audio-only ----------------------------------------------------------------------
    // Turning it off turns the camera back on.
    fun setAudioOnly(on: Boolean): Job = scope.launch {
        // Turning audio-only on marks the camera off; applyQuality then takes the video track off
        // the sender.
        if (on) set { it.copy(audioOnly = true, autoAudioOnly = false, camOn = false) }
        else {
            // Turning it off marks the camera on and restarts or creates the capture.
            set { it.copy(audioOnly = false, autoAudioOnly = false, camOn = true) }
            camera()
        }
        applyQuality(force = true)
    }

    fun resumeVideo(): Job = scope.launch {
        // Clears only the automatic audio-only switch; the user's audioOnly pref stays as it was.
        set { it.copy(autoAudioOnly = false) }
        applyQuality(force = true)
    }

    // Serialises all work on the subscriber handle.
    internal val subLock = Mutex()
    // Feed ids that are already subscribed or being subscribed.
    private val feeds = ConcurrentHashMap<Long, Boolean>()

    fun setPtt(on: Boolean) = scope.launch { setPttBody(on) }
    fun talk(down: Boolean) = scope.launch { meetingsTalk(down) }
    fun interrupt(on: Boolean) = scope.launch { interruptMeeting(on) }

    internal fun camera() {
        // With an existing capturer, capture restarts at the current target size and the track
        // goes back on the sender.
        videoTrack?.let { vt ->
            if (capturer != null) {
                vt.setEnabled(true)
                val t = targetSend(ui.value)
                capturer?.startCapture(
                    when (t) { 1080 -> 1920; 360 -> 640; else -> 1280 },
                    when (t) { 1080 -> 1080; 360 -> 360; else -> 720 },
                    if (Api.prefs.mBattery) 15 else 24)
                vSender?.setTrack(vt, false)
                return
            }
        }
        val en = Camera2Enumerator(app)
        // Takes the device whose facing matches frontCam, else the first device, else returns
        // without a camera.
        val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) == ui.value.frontCam }
            ?: en.deviceNames.firstOrNull() ?: return
        val cap = en.createCapturer(name, null) ?: return
        val helper = SurfaceTextureHelper.create("alphacall-meetcam", Calls.egl.eglBaseContext)
        surfaceHelper = helper
        val src = Calls.factory().createVideoSource(false)
        // Frames pass through this processor on the source before reaching the track.
        src.setVideoProcessor(Effects.Processor())
        // The capturer must be initialised on the helper and source observer before startCapture.
        cap.initialize(helper, app, src.getCapturerObserver())
        // 1080 maps to 1920x1080 and 360 to 640x360; 720 and 0 both map to 1280x720.
        val t = targetSend(ui.value)
        cap.startCapture(
            when (t) { 1080 -> 1920; 360 -> 640; else -> 1280 },
            when (t) { 1080 -> 1080; 360 -> 360; else -> 720 },
            if (Api.prefs.mBattery) 15 else 24)
        val vt = Calls.factory().createVideoTrack("mv0", src)
        videoSrc = src; capturer = cap; videoTrack = vt
        vSender?.setTrack(vt, false)
        localVideo.value = vt
        // frontCam records the facing of the device actually opened, which can differ from the
        // request.
        set { it.copy(frontCam = en.isFrontFacing(name)) }
    }

    /** Subscribes to the new feeds in [list], joining as subscriber first when there is no subscriber handle yet. */
    internal suspend fun addFeeds(list: JSONArray?) {
        // Skips id 0, our own feed, and feeds already known.
        val meId = ui.value.me?.pid
        val fresh = list.objs().map { it.optLong("id") }
            .filter { it != 0L && it != meId && feeds[it] == null }
        if (fresh.isEmpty()) return
        // Ids are claimed before taking the lock, so a concurrent addFeeds for the same id filters
        // it out.
        for (f in fresh) feeds[f] = true
        subLock.withLock {
            val j = janus ?: return@withLock
            val streams = JSONArray().also { a -> fresh.forEach { a.put(JSONObject().put("feed", it)) } }
            // The first subscription attaches a handle and joins as subscriber with privateId;
            // later ones add streams to the existing handle.
            val res: JSONObject = if (subH == 0L) {
                subH = j.attach()
                // The lambda reads subH when called, so the observer sees the handle stored just
                // above.
                subPc = newPc({ subH }, { })
                val jr = j.message(subH, JSONObject()
                    .put("request", "join").put("ptype", "subscriber")
                    .put("room", cfg?.opt("room")).put("pin", cfg?.optString("pin"))
                    .put("private_id", privateId).put("streams", streams))
                jr as JSONObject
            } else {
                j.message(subH, JSONObject().put("request", "subscribe").put("streams", streams)) as JSONObject
            }
            // Stream descriptors are stored before answering, so refreshRemote can map mids to
            // feeds.
            mapStreams(res.optJSONObject("plugindata")?.optJSONObject("data")?.optJSONArray("streams"))
            // A reply without jsep needs no renegotiation.
            val jsep = res.optJSONObject("jsep") ?: return@withLock
            subAnswer(jsep)
        }
    }

    internal suspend fun dropFeed(id: Long) {
        // Unknown ids are ignored; the tile is removed at once, before waiting for the lock.
        if (feeds.remove(id) == null) return
        remoteVideo.value = remoteVideo.value - id
        subLock.withLock {
            val j = janus ?: return@withLock
            if (subH == 0L) return@withLock
            // A failed unsubscribe is ignored, leaving the SFU-side stream as it was.
            val res = runCatching {
                j.message(subH, JSONObject().put("request", "unsubscribe")
                    .put("streams", JSONArray().put(JSONObject().put("feed", id)))) as JSONObject
            }.getOrNull() ?: return@withLock
            mapStreams(res.optJSONObject("plugindata")?.optJSONObject("data")?.optJSONArray("streams"))
            val jsep = res.optJSONObject("jsep") ?: return@withLock
            subAnswer(jsep)
        }
    }

    /**
     * -1 forces the next applyQuality to apply; leaveNow resets it.
     */
    private var appliedSend = -1
    /**
     * The last receive request sent; the empty string makes the next non-empty request go out.
     */
    private var appliedRecv = ""

    /** Store each stream descriptor that carries a "mid" into [streams], keyed by that mid; newer entries replace older ones. */
    internal fun mapStreams(list: JSONArray?) {
        for (s in list.objs()) {
            if (!s.has("mid")) continue
            // Entries are only added or replaced here, and leaveNow clears them.
            streams[s.optString("mid")] = s
        }
    }

    /** Answer the subscriber offer, start the subscription, then rebuild the remote tiles. */
    internal suspend fun subAnswer(jsep: JSONObject) {
        // Janus offers and the client answers on the subscriber connection, then the start request
        // carries the answer.
        val pc = subPc ?: return
        pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, jsep.optString("sdp")))
        val answer = pc.create(false)
        pc.setLocal(answer)
        janus?.message(subH, JSONObject().put("request", "start"),
            JSONObject().put("type", "answer").put("sdp", answer.description))
        // Rebuilt after every renegotiation so new transceivers get decryptors and tiles.
        refreshRemote()
    }

    /** Attach decryptors to new receivers (when e2e is on) and publish the remote video tracks per feed. */
    private fun refreshRemote() {
        val pc = subPc ?: return
        val found = HashMap<Long, VideoTrack>()
        keyProvider?.let { kp ->
            for (t in runCatching { pc.transceivers }.getOrDefault(emptyList())) {
                // add returns false for a receiver seen before, so each receiver gets one
                // decryptor.
                if (!sealedReceivers.add(t.receiver.id())) continue
                // A mid with no known stream gives feed 0, that is, participant "p0".
                val feedId = streams[t.mid ?: ""]?.optLong("feed_id") ?: 0L
                cryptors += FrameCryptorFactory.createFrameCryptorForRtpReceiver(Calls.factory(), t.receiver,
                    "p$feedId", FrameCryptorAlgorithm.AES_GCM, kp).apply {
                    setKeyIndex(0)
                    setEnabled(true)
                    // participant id is "p<feed>": track per feed whether its frames decrypt
                    setObserver { participant, state ->
                        val feed = participant.removePrefix("p").toLongOrNull() ?: return@setObserver
                        val failed = state == FrameCryptor.FrameCryptionState.DECRYPTIONFAILED ||
                            state == FrameCryptor.FrameCryptionState.MISSINGKEY
                        // OK clears the feed's undecryptable mark and a failure sets it; other
                        // states change nothing.
                        if (state == FrameCryptor.FrameCryptionState.OK || failed)
                            set(SetUndecryptable(failed, feed))
                    }
                }
            }
        }
        for (t in runCatching { pc.transceivers }.getOrDefault(emptyList())) {
            if (t.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue
            val s = streams[t.mid ?: continue] ?: continue
            // Inactive streams and streams without a feed id get no tile.
            if (!s.optBoolean("active", true) || !s.has("feed_id")) continue
            (t.receiver.track() as? VideoTrack)?.let { found[s.optLong("feed_id")] = it }
        }
        // Keeps only feeds still tracked, so a feed dropped meanwhile does not reappear.
        remoteVideo.value = found.filterKeys { feeds.containsKey(it) }
        // Not forced, so only changed layer requests go out.
        applyQuality()
    }


    /** Tear down the meeting: stop sharing and captions, optionally tell the server we left, close Janus,
     *  release camera, audio, peer connections and frame cryptors, and reset per-meeting state. */
    internal fun leaveNow(send: Boolean) {
        // The share is stopped first, with no state push, so the camera track is back on the
        // sender before teardown.
        stopShareNow(fromMeeting = false)
        Captions.off()          // kill STT when the meeting ends
        Captions.sink = null
        monitor?.cancel(); monitor = null
        appliedSend = -1; appliedRecv = ""   // reset the applied quality
        // The audio sender is cleared early; the video sender is cleared further down.
        aSender = null
        // room.leave is sent only when asked and while not Idle.
        if (send && ui.value.phase != Phase.Idle)
            Signal.send(JSONObject().put("t", "room.leave"))
        janus?.close(); janus = null; localVideo.value = null; remoteVideo.value = emptyMap()
        // Capture is stopped before the capturer is disposed; a failing stop is ignored.
        runCatching { capturer?.stopCapture() }; capturer?.dispose(); capturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        // Connections go before tracks and sources, following the order the comment below relies
        // on.
        pubPc?.dispose(); pubPc = null; subPc?.dispose(); subPc = null
        // The senders don't own the tracks, so the tracks are disposed here, before their sources.
        videoTrack?.dispose(); videoTrack = null; videoSrc?.dispose(); videoSrc = null
        audioTrack?.dispose(); audioTrack = null; audioSrc?.dispose(); audioSrc = null
        // Frame cryptors + key provider: dispose them so the next meeting seals its receivers afresh.
        cryptors.forEach { runCatching { it.dispose() } }; cryptors.clear(); sealedReceivers.clear()
        keyProvider?.let { runCatching { it.dispose() } }; keyProvider = null
        // Zero handles make the next addFeeds attach and join afresh.
        vSender = null; pubH = 0; subH = 0; privateId = 0; feeds.clear()
        streams.clear()          // parity with the other per-meeting maps (subPc is torn down above)
        cfg = null               // forget the meeting config
        // Callers set Ended only after leaveNow returns, so a live meeting is still In here and
        // audio and the service are released.
        if (ui.value.phase == Phase.In) { Calls.stopAudio(); CallService.stop(app) }  // was in a live meeting: release audio + FGS
    }
    /**
     * The read, change and write of ui.value are not atomic; calls launched on scope are
     * serialised by its single thread.
     */
    internal fun set(f: (Ui) -> Ui) {
        val old = ui.value
        val new = f(old)
        ui.value = new
        // repost the ongoing-meeting notification only when something it shows changed
        // (count/mic/roomName/sharing/phase).
        if (new.phase == Phase.In && (old.people.size != new.people.size || old.micOn != new.micOn ||
                old.roomName != new.roomName || old.sharing != new.sharing || old.phase != new.phase))
            Notifications.refreshMeeting(app)
    }

    // base64url without padding or line wrapping; a 32-byte meeting key is 43 chars.
    fun b64u(s: String): ByteArray? = try { Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) } catch (e: Throwable) { null }
    /**
     * Same alphabet and flags as the decoder above, so encode and decode round-trip.
     */
    fun b64u(b: ByteArray): String = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun parseKey(v: String): String? {
        // key from an invite link (#k=, &k= or leading k=) or a bare 43-char key; null when there is none
        Regex("""(?:#|&|^)k=([A-Za-z0-9_-]{43})""").find(v.trim())?.let { return it.groupValues[1] }
        // Otherwise the whole trimmed input must be a bare 43-character key.
        return Regex("""^([A-Za-z0-9_-]{43})$""").find(v.trim())?.groupValues?.get(1)
    }
    // SHA-256("alphacall-meeting:<id>:<key>"), shown as four space-separated groups.
    internal fun safetyCode(id: String, k: String): String {
        // Room id and key are hashed together, so both sides get the same code only with the same
        // pair.
        val h = MessageDigest.getInstance("SHA-256").digest("alphacall-meeting:$id:$k".toByteArray())
        // Each group is two hash bytes as one unsigned number, padded to five digits; example:
        // bytes 0x01 0x02 give 258, shown as "00258".
        return (0 until 4).joinToString(" ") {
            ((h[it * 2].toInt() and 0xff) shl 8 or (h[it * 2 + 1].toInt() and 0xff)).toString().padStart(5, '0')
        }
    }
    // e2e:<base64url(iv[12]||aes-gcm(pt))>
    private fun seal(text: String, k: ByteArray): String {
        // A fresh random 12-byte IV per message; GCM must not reuse an IV under one key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(k, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
        // The output is IV, then ciphertext with its 16-byte tag, in the layout openSealed and
        // readChat expect.
        return "e2e:" + b64u(iv + c.doFinal(text.toByteArray()))
    }

    // Participant, chat, caption and lobby types, end-to-end chat decryption
    // and suspending SDP helpers for the WebRTC peer connections.
    data class Member(
        val pid: Long,
        val name: String,
        val uid: Long?,
        val avatar: String?,
        val role: String,
        val muted: Boolean,
        val video: Boolean,
        val hand: Boolean,
        val talking: Boolean = false,
        val forcedMute: Boolean = false,
        val forcedCamOff: Boolean = false,
        val joined: Long = 0L,
        val username: String? = null,
        // Whether this peer is sharing its screen in the room.
        val sharing: Boolean = false,
    ) {
        /**
         * True for both host and cohost roles.
         */
        val mod get() = role == "host" || role == "cohost"
    }

    /** A live caption line spoken by a participant. */
    data class Caption(
        val pid: Long,
        val name: String,
        val text: String,
        val final: Boolean,
        val at: Long,
    )

    /**
     * One chat message; to is 0 for room-wide messages, and mine is fixed when the line is parsed.
     */
    data class Line(
        val id: String,
        val pid: Long,
        val name: String,
        val body: String,
        val created: Long,
        val mine: Boolean,
        val to: Long = 0,
        val toName: String = "",
    )

    /** A knock waiting in the lobby. */
    data class Knock(val lid: String, val name: String, val member: Boolean, val flag: List<String> = emptyList())

    /** Decrypts a chat body for display, or returns a placeholder when it can't be shown. */
    private fun readChat(body: String): String {
        /**
         * Unlike openSealed, every failure returns a visible placeholder instead of null.
         */
        val key = meetKey ?: return if (body.startsWith("e2e:")) "🔒 Encrypted message" else body
        if (!body.startsWith("e2e:")) return "⚠ Unencrypted message hidden"
        val buf = b64u(body.removePrefix("e2e:")) ?: return "🔒 Encrypted with a different key"
        /**
         * Same minimum as openSealed: 12-byte IV, 16-byte tag and at least one byte of text.
         */
        if (buf.size < 12 + 16 + 1) return "🔒 Encrypted with a different key"
        return runCatching {
            val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            c.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, buf, 0, 12),
            )
            // An authentication failure throws and becomes the wrong-key placeholder.
            String(c.doFinal(buf, 12, buf.size - 12))
        }.getOrNull() ?: "🔒 Encrypted with a different key"
    }

    /** Creates an offer or an answer and suspends until the SDP is ready. */
    private suspend fun PeerConnection.create(offer: Boolean): SessionDescription =
        suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                // Only the create callbacks resume; this observer is never used for setting a
                // description.
                override fun onCreateSuccess(d: SessionDescription) = cont.resume(d)
                override fun onSetSuccess() {}
                override fun onCreateFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
                override fun onSetFailure(e: String?) {}
            }
            // No constraints are passed to either offer or answer.
            if (offer) createOffer(obs, MediaConstraints()) else createAnswer(obs, MediaConstraints())
        }

    private suspend fun PeerConnection.setLocal(d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                // Resumes when the description is applied; a set failure resumes with an
                // exception.
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
            }, d)
        }

    private suspend fun PeerConnection.setRemote(d: SessionDescription) =
        suspendCancellableCoroutine<Unit> { cont ->
            setRemoteDescription(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) {}
                // Resumes when the description is applied; a set failure resumes with an
                // exception.
                override fun onSetSuccess() = cont.resume(Unit)
                override fun onCreateFailure(e: String?) {}
                override fun onSetFailure(e: String?) = cont.resumeWithException(IllegalStateException(e))
            }, d)
        }

    // Reception state for the room. Password/Key/Waiting sit between joining and being in.
    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    // A floating reaction, tagged with who sent it.
    data class Reaction(val pid: Long, val emoji: String, val at: Long)

    // Network quality level with its display label.
    enum class Net(val label: String) {
        /**
         * The label is the text shown for each level.
         */
        Excellent("Excellent"),
        Good("Good"),
        Weak("Weak"),
        VeryWeak("Very weak"),
    }

    // Link statistics: round trip, loss, jitter and rates against a budget.
    data class NetStats(
        val rtt: Int? = null,
        val loss: Double = 0.0,
        val jitter: Int? = null,
        val sendKbps: Int? = null,
        val recvKbps: Int? = null,
        val budgetKbps: Int? = null,
        val videoKbps: Int? = null,
        val audioKbps: Int? = null,
        val totalKbps: Int? = null,
    )

    // Room permissions: who may chat and share, and whether unmute and video are allowed.
    data class Perms(
        val chat: String = "all",
        val share: String = "all",
        val unmute: Boolean = true,
        val video: Boolean = true,
    )

    /**
     * Everything the meeting screen draws, replaced as a whole copy on each change.
     */
    data class Ui(
        val phase: Phase = Phase.Idle,
        val roomId: String = "",
        val roomName: String = "",
        val note: String = "",
        val me: Member? = null,
        val people: List<Member> = emptyList(),
        val micOn: Boolean = true,
        val camOn: Boolean = true,
        val frontCam: Boolean = true,
        val speaker: Boolean = true,
        val hand: Boolean = false,
        val chat: List<Line> = emptyList(),
        val unread: Int = 0,
        val lobby: List<Knock> = emptyList(),
        val since: Long = 0L,
        val forcedMute: Boolean = false,
        val e2ee: Boolean = false,
        val safety: String = "",
        val undecryptable: Set<Long> = emptySet(),
        val perms: Perms = Perms(),
        // Pids, 0 = off.
        val spotlight: Long = 0L,
        val pinned: Long = 0L,
        val locked: Boolean = false,
        val camForced: Boolean = false,
        val reactions: List<Reaction> = emptyList(),
        val sharing: Boolean = false,
        val net: Net? = null,
        val stats: NetStats = NetStats(),
        val audioOnly: Boolean = false,
        val autoAudioOnly: Boolean = false,
        val sending: Int = 720,
        val ptt: Boolean = false,
        val interrupted: Boolean = false,
        val captions: List<Caption> = emptyList(),
        val transcript: List<Caption> = emptyList(),
        val flagged: Map<Long, List<String>> = emptyMap(),
        val notes: String = "",
        val notesBy: String = "",
        val error: String = "",
        val title: String = "",
        val knockRole: String = "guest",
        val moderation: JSONObject? = null,
        val flaggedWhy: List<String> = emptyList(),
        val roomNotes: Map<String, Pair<String, String>> = emptyMap(),
        val autoQuality: Boolean = false,
        val talking: Set<Long> = emptySet(),
        val recording: Boolean = false,
    ) {
        // Pid of the first person sharing, or 0 if nobody is.
        val presenter: Long get() = people.firstOrNull { it.sharing }?.pid ?: 0L
        // Only a host, unlike mod, which also covers cohosts.
        val host: Boolean get() = me?.role == "host"
        // False before joining, while me is still null.
        val mod: Boolean get() = me != null && me.mod
        // The pin, then the spotlight, as long as that person is still present (in people or me);
        // otherwise the presenter.
        val focus: Long get() = pinned.takeIf { it != 0L && (people.any { p -> p.pid == it } || me?.pid == it) }
            ?: spotlight.takeIf { it != 0L && (people.any { p -> p.pid == it } || me?.pid == it) }
            ?: presenter
    }

    private fun toggleMicJob() {
        val j = ui.value
        // Under push-to-talk the toggle only shows a hint and changes nothing.
        if (j.ptt) {
            set { it.copy(error = "Push-to-talk is on — hold to talk.") }; return
        }
        // A forced mute blocks only unmuting; muting again is still allowed.
        if (j.forcedMute && !j.micOn) {
            set { it.copy(error = "The host muted you — they need to allow you to speak.") }
            return
        }
        val on = !j.micOn
        // The track, the state and then the room are updated in that order.
        audioTrack?.setEnabled(on); set { it.copy(micOn = on) }
        state()
    }
    private fun toggleSpeakerJob() {
        // Routes audio and records the new choice.
        val on = !ui.value.speaker; Calls.routeSpeaker(on); set { it.copy(speaker = on) }
    }
    // Switches between the front and back camera; a no-op until the camera capturer runs.
    private fun flipCamJob() {
        // The capturer reports the facing it ended up with, which becomes frontCam.
        capturer?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(front: Boolean) { set { it.copy(frontCam = front) } }
            // Errors are ignored, leaving frontCam unchanged.
            override fun onCameraSwitchError(error: String?) {}
        })
    }
}
