package net.evtenia.call

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

object Meetings {

    // ── state ───────────────────────────────────────────────────
    internal var janus: Janus? = null
    private var cfg: JSONObject? = null
    internal lateinit var app: Context
    private var privateId = 0L
    internal var subH = 0L
    internal var subPc: PeerConnection? = null
    internal var vSender: RtpSender? = null

    internal var capturer: CameraVideoCapturer? = null
    private var videoSrc: VideoSource? = null
    internal var videoTrack: VideoTrack? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    private val ui = MutableStateFlow(Ui())
    private val localVideo = MutableStateFlow<VideoTrack?>(null)
    private val remoteVideo = MutableStateFlow<Map<Long, VideoTrack>>(emptyMap())
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Serialises all work on the subscriber handle.
    internal val subLock = Mutex()
    // Feed ids that are already subscribed or being subscribed.
    private val feeds = ConcurrentHashMap<Long, Boolean>()

    fun setPtt(on: Boolean) = scope.launch { setPttBody(on) }
    fun talk(down: Boolean) = scope.launch { talkBody(down) }
    fun interrupt(on: Boolean) = scope.launch { interruptBody(on) }

    internal fun camera() {
        // An existing capturer is reused: the track is re-enabled and capture restarts at the
        // current target size.
        videoTrack?.let { vt ->
            if (capturer != null) {
                vt.setEnabled(true)
                val t = targetSend(ui.value)
                // Target 1080 gives 1920x1080, 360 gives 640x360, anything else 1280x720, at 15
                // fps in battery mode and 24 otherwise.
                capturer?.startCapture(
                    when (t) { 1080 -> 1920; 360 -> 640; else -> 1280 },
                    when (t) { 1080 -> 1080; 360 -> 360; else -> 720 },
                    if (Api.prefs.mBattery) 15 else 24)
                vSender?.setTrack(vt, false)
                return
            }
        }
        val en = Camera2Enumerator(app)
        // Takes the camera that faces the requested way, falls back to the first device, and gives
        // up when there is none.
        val name = en.deviceNames.firstOrNull { en.isFrontFacing(it) == ui.value.frontCam }
            ?: en.deviceNames.firstOrNull() ?: return
        val cap = en.createCapturer(name, null) ?: return
        val helper = SurfaceTextureHelper.create("alphacall-meetcam", Calls.egl.eglBaseContext)
        surfaceHelper = helper
        val src = Calls.factory().createVideoSource(false)
        src.setVideoProcessor(Effects.Processor())
        cap.initialize(helper, app, src.getCapturerObserver())
        val t = targetSend(ui.value)
        cap.startCapture(
            when (t) { 1080 -> 1920; 360 -> 640; else -> 1280 },
            when (t) { 1080 -> 1080; 360 -> 360; else -> 720 },
            if (Api.prefs.mBattery) 15 else 24)
        val vt = Calls.factory().createVideoTrack("mv0", src)
        videoSrc = src; capturer = cap; videoTrack = vt
        vSender?.setTrack(vt, false)
        localVideo.value = vt
        // Records the facing of the camera actually chosen, which may differ from the request
        // after the fallback.
        set { it.copy(frontCam = en.isFrontFacing(name)) }
    }

    /** Subscribes to the new feeds in [list], joining as subscriber first when there is no subscriber handle yet. */
    internal suspend fun addFeeds(list: JSONArray) {
        val meId = ui.value.me?.pid
        // Ids of 0, our own publisher id and feeds already in the map are skipped.
        val fresh = objs(list).map { it.optLong("id") }
            .filter { it != 0L && it != meId && feeds[it] == null }
        if (fresh.isEmpty()) return
        for (f in fresh) feeds[f] = true
        // Feeds are marked before the lock is taken, so a concurrent call for the same ids filters
        // them out and each feed is requested only once.
        subLock.withLock {
            val j = janus ?: return@withLock
            val streams = JSONArray().also { a -> fresh.forEach { a.put(JSONObject().put("feed", it)) } }
            // The first batch joins the room as a subscriber, tied to our publisher session by
            // private_id, and later batches reuse that handle with "subscribe".
            val res: JSONObject = if (subH == 0L) {
                subH = j.attach()
                subPc = newPc({ subH }, { })
                val jr = j.message(subH, JSONObject()
                    .put("request", "join").put("ptype", "subscriber")
                    .put("room", cfg?.opt("room")).put("pin", cfg?.optString("pin"))
                    .put("private_id", privateId).put("streams", streams))
                jr as JSONObject
            } else {
                j.message(subH, JSONObject().put("request", "subscribe").put("streams", streams)) as JSONObject
            }
            mapStreams(res.optJSONObject("plugindata")?.optJSONObject("data")?.optJSONArray("streams"))
            val jsep = res.optJSONObject("jsep") ?: return@withLock
            subAnswer(jsep)
        }
    }

    internal suspend fun dropFeed(id: Long) {
        // Removing the id first makes a repeated drop for the same feed a no-op.
        if (feeds.remove(id) == null) return
        // The remote tile disappears at once, without waiting for the unsubscribe round trip.
        remoteVideo.value = remoteVideo.value - id
        subLock.withLock {
            val j = janus ?: return@withLock
            if (subH == 0L) return@withLock
            // A failed unsubscribe ends the drop quietly and leaves the subscriber session
            // unchanged.
            val res = runCatching {
                j.message(subH, JSONObject().put("request", "unsubscribe")
                    .put("streams", JSONArray().put(JSONObject().put("feed", id)))) as JSONObject
            }.getOrNull() ?: return@withLock
            mapStreams(res.optJSONObject("plugindata")?.optJSONObject("data")?.optJSONArray("streams"))
            val jsep = res.optJSONObject("jsep") ?: return@withLock
            subAnswer(jsep)
        }
    }
}
