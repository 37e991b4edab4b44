package net.evtenia.call

import android.content.Context
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

object Meetings {
    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    private val ui = MutableStateFlow(Ui())
    /** Local camera track for the local preview tile (null = no camera). */
    val localVideo = MutableStateFlow<org.webrtc.VideoTrack?>(null)
    /** Remote camera tracks keyed by owning feed id. */
    val remoteVideo = MutableStateFlow<Map<Long, org.webrtc.VideoTrack>>(emptyMap())

    private var janus: Janus? = null
    private var pubH: Long = 0
    private var subH: Long = 0
    private var privateId: Long = 0
    private var pubPc: PeerConnection? = null
    private var subPc: PeerConnection? = null
    private var videoTrack: org.webrtc.VideoTrack? = null
    private val feeds = java.util.concurrent.ConcurrentHashMap<Long, Boolean>()   // known publisher feeds
    // subscriber mid -> remote stream descriptor (feed_id, active, ...)
    private val streams = ConcurrentHashMap<String, JSONObject>()
    private lateinit var app: Context
    private var cfg: JSONObject? = null
    private var vSender: RtpSender? = null
    private var keyProvider: FrameCryptorKeyProvider? = null
    private val cryptors = mutableListOf<FrameCryptor>()
    // receiver ids that already have a frame cryptor attached
    private val sealedReceivers = HashSet<String>()
    /**
     * -1 and "" mean no quality applied yet; leaveNow restores them for the next meeting.
     */
    private var appliedSend = -1
    private var appliedRecv = ""

    /** Store each stream descriptor that carries a "mid" into [streams], keyed by that mid; newer entries replace older ones. */
    private fun mapStreams(list: JSONArray?) {
        for (s in objs(list)) {
            if (!s.has("mid")) continue
            streams[s.optString("mid")] = s
        }
    }

    /** Answer the subscriber offer, start the subscription, then rebuild the remote tiles. */
    private suspend fun subAnswer(jsep: JSONObject) {
        val pc = subPc ?: return
        // The remote offer must be applied before the answer is created, and the answer set
        // locally before it is sent with "start".
        pc.setRemote(SessionDescription(SessionDescription.Type.OFFER, jsep.optString("sdp")))
        val answer = pc.create(false)
        pc.setLocal(answer)
        janus?.message(subH, JSONObject().put("request", "start"),
            JSONObject().put("type", "answer").put("sdp", answer.description))
        // Runs after the offer is applied, when the transceivers and mids for the new streams
        // exist.
        refreshRemote()
    }

    /** Attach decryptors to new receivers (when e2e is on) and publish the remote video tracks per feed. */
    private fun refreshRemote() {
        val pc = subPc ?: return
        val found = HashMap<Long, VideoTrack>()
        keyProvider?.let { kp ->
            for (t in runCatching { pc.transceivers }.getOrDefault(emptyList())) {
                // add() returns false for a receiver already seen, so repeated refreshes attach at
                // most one cryptor per receiver.
                if (!sealedReceivers.add(t.receiver.id())) continue
                // A mid with no descriptor yields feed 0, so its cryptor reports as participant
                // "p0".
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
                        // Other states are ignored, so a feed stays marked undecryptable until an
                        // OK arrives for it.
                        if (state == FrameCryptor.FrameCryptionState.OK || failed)
                            set { copy(undecryptable = if (failed) undecryptable + feed else undecryptable - feed) }
                    }
                }
            }
        }
        for (t in runCatching { pc.transceivers }.getOrDefault(emptyList())) {
            if (t.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue
            val s = streams[t.mid ?: continue] ?: continue
            if (!s.optBoolean("active", true) || !s.has("feed_id")) continue
            (t.receiver.track() as? VideoTrack)?.let { found[s.optLong("feed_id")] = it }
        }
        // Tracks whose feed is not in feeds are dropped from the published map.
        remoteVideo.value = found.filterKeys { feeds.containsKey(it) }
        applyQuality()
    }

    private var capturer: org.webrtc.CameraVideoCapturer? = null
    private var surfaceHelper: org.webrtc.SurfaceTextureHelper? = null
    private var videoSrc: org.webrtc.VideoSource? = null
    private var audioTrack: org.webrtc.AudioTrack? = null
    private var audioSrc: org.webrtc.AudioSource? = null
    private var monitor: Job? = null
    /** Tear down the meeting: stop sharing and captions, optionally tell the server we left, close Janus,
     *  release camera, audio, peer connections and frame cryptors, and reset per-meeting state. */
    private fun leaveNow(send: Boolean) {
        stopShareNow(send = false)
        Captions.off()          // kill STT when the meeting ends
        Captions.sink = null
        monitor?.cancel(); monitor = null
        appliedSend = -1; appliedRecv = ""   // reset the applied quality
        aSender = null
        // Checked before any state is reset, so leaving from Idle sends nothing.
        if (send && ui.value.phase != Phase.Idle)
            Signal.send(JSONObject().put("t", "room.leave"))
        janus?.close(); janus = null; localVideo.value = null; remoteVideo.value = emptyMap()
        // stopCapture is guarded so a failure there still lets the capturer be disposed and
        // cleared.
        runCatching { capturer?.stopCapture() }; capturer?.dispose(); capturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        pubPc?.dispose(); pubPc = null; subPc?.dispose(); subPc = null
        videoTrack = null; videoSrc?.dispose(); videoSrc = null
        audioTrack = null; audioSrc?.dispose(); audioSrc = null
        // Frame cryptors + key provider: dispose them so the next meeting seals its receivers afresh.
        cryptors.forEach { runCatching { it.dispose() } }; cryptors.clear(); sealedReceivers.clear()
        keyProvider?.let { runCatching { it.dispose() } }; keyProvider = null
        vSender = null; pubH = 0; subH = 0; privateId = 0; feeds.clear()
        streams.clear()          // parity with the other per-meeting maps (subPc is torn down above)
        cfg = null               // forget the meeting config
        // The phase is still the pre-leave value here; only a meeting that reached In releases
        // audio and the foreground service.
        if (ui.value.phase == Phase.In) { Calls.stopAudio(); CallService.stop(app) }  // was in a live meeting: release audio + FGS
    }
    private fun set(f: Ui.() -> Ui) {
        val old = ui.value
        val new = old.f()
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
     * Same alphabet and flags as the decoder above, so keys round-trip.
     */
    fun b64u(b: ByteArray): String = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    fun parseKey(v: String): String? {
        // key from an invite link (#k=, &k= or leading k=) or a bare 43-char key; null when there is none
        Regex("""(?:#|&|^)k=([A-Za-z0-9_-]{43})""").find(v.trim())?.let { return it.groupValues[1] }
        // Only a string that is exactly one 43-char key matches here; surrounding text is
        // rejected.
        return Regex("""^([A-Za-z0-9_-]{43})$""").find(v.trim())?.groupValues?.get(1)
    }
    // SHA-256("alphacall-meeting:<id>:<key>"), shown as four space-separated groups.
    private fun safetyCode(id: String, k: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest("alphacall-meeting:$id:$k".toByteArray())
        // Each group is two digest bytes read big-endian, so it ranges 0..65535 and is padded to
        // five digits; bytes 0x01 0x02 give 258, shown as "00258". Only the first 8 of the 32
        // digest bytes are used.
        return (0 until 4).joinToString(" ") {
            ((h[it * 2].toInt() and 0xff) shl 8 or (h[it * 2 + 1].toInt() and 0xff)).toString().padStart(5, '0')
        }
    }
    // e2e:<base64url(iv[12]||aes-gcm(pt))>
    private fun seal(text: String, k: ByteArray): String {
        // A fresh random 12-byte IV per message: AES-GCM must never reuse an IV with the same key.
        // The IV is prepended so the reader can split it off.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(k, "AES"), javax.crypto.spec.GCMParameterSpec(128, iv))
        // doFinal appends the 16-byte GCM tag (128 bits, set above), so the payload is 12 IV bytes
        // plus the text length plus 16.
        return "e2e:" + b64u(iv + c.doFinal(text.toByteArray()))
    }
    private var aSender: org.webrtc.RtpSender? = null  // audio sender

}
