package net.evtenia.call

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.FrameCryptor
import org.webrtc.FrameCryptorAlgorithm
import org.webrtc.FrameCryptorFactory
import org.webrtc.FrameCryptorKeyProvider
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

object Meetings {
    internal val ui = MutableStateFlow(Ui())
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal var janus: Janus? = null
    internal var pubH = 0L                       // our publisher handle
    internal var pubPc: PeerConnection? = null
    internal var subPc: PeerConnection? = null
    private var keyProvider: FrameCryptorKeyProvider? = null
    private val cryptors = mutableListOf<FrameCryptor>()

    private var capturer: CameraVideoCapturer? = null
    internal var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var audioSrc: AudioSource? = null
    private var vSender: RtpSender? = null
    private var aSender: RtpSender? = null

    private val streams = ConcurrentHashMap<String, JSONObject>() // mid -> stream entry (feed_id, ...)

    private var monitor: Job? = null

    enum class Net(val label: String) {
        Excellent("Excellent"),
        Good("Good"),
        Weak("Weak"),
        VeryWeak("Very weak")
    }

    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    private suspend fun publish() {
        pubPc?.dispose()
        pubPc = null
        val pc = newPc({ applyQuality(force = true) })
        pubPc = pc
        val factory = Calls.factory()
        // The audio track survives republishing; only the first publish creates it.
        if (audioTrack == null) {
            audioSrc = factory.createAudioSource(audioConstraints())
            audioTrack = factory.createAudioTrack("ma0", audioSrc)
        }
        audioTrack?.setEnabled(ui.value.micOn)
        // Send-only transceivers sharing the stream id "m0", so audio and video belong to one stream.
        val sid = listOf("m0")
        val audX = pc.addTransceiver(audioTrack,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, sid))
        aSender = audX.sender
        val vidX = pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, sid))
        vSender = vidX.sender
        // With a key provider, both senders get an AES-GCM cryptor with participant id "me" and
        // key index 0, attached before the offer is made.
        keyProvider?.let { kp ->
            listOfNotNull(aSender, vSender).forEach { sr: RtpSender ->
                val c = FrameCryptorFactory.createFrameCryptorForRtpSender(
                    Calls.factory(), sr, "me", FrameCryptorAlgorithm.AES_GCM, kp)
                c.setKeyIndex(0); c.setEnabled(true); cryptors += c
            }
        }
        if (ui.value.camOn) camera() else videoTrack?.let { vSender?.setTrack(it, false) }

        val offer = pc.create(true)
        pc.setLocal(offer)
        val ans = janus!!.message(pubH,
            JSONObject().put("request", "configure").put("audio", true).put("video", true),
            JSONObject().put("type", "offer").put("sdp", offer.description))
        // Without a jsep answer the remote description stays unset.
        ans.optJSONObject("jsep")?.let {
            pc.setRemote(SessionDescription(SessionDescription.Type.ANSWER, it.optString("sdp")))
        }

        applyQuality(force = true)
        startMonitor()
    }

    private fun audioConstraints(): MediaConstraints {
        val mc = MediaConstraints()
        // The same preference drives both noise suppression and typing noise detection.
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
        Api.prefs.mNoise = on
        // Without a live track only the preference changes; publish builds the source from it
        // later.
        val old = audioTrack ?: return@launch
        val oldSrc = audioSrc
        val factory = Calls.factory()
        audioSrc = factory.createAudioSource(audioConstraints())
        audioTrack = factory.createAudioTrack("ma0", audioSrc)
        audioTrack?.setEnabled(ui.value.micOn)
        aSender?.setTrack(audioTrack, false)
        // Disposed only after the sender holds the new track.
        old.dispose(); oldSrc?.dispose()
    }

    private var appliedSend = -1   // -1 = not yet applied

    private var appliedRecv = ""

    // Resolve the send ladder for the current state + user prefs. 0 == stop publishing video (but keep
    // audio).
    private fun targetSend(u: Ui): Int {
        // Examples: "auto" with Excellent and neither low data nor battery gives 1080; "auto" with
        // Weak gives 360; "1080" with battery saver gives 360.
        if (u.audioOnly || u.autoAudioOnly) return 0
        val cap = when (Api.prefs.mQuality) { "1080" -> 1080; "720" -> 720; "360" -> 360; else -> null }
        var t = cap ?: when (u.net) { Net.Excellent, Net.Good -> 720; Net.Weak, Net.VeryWeak -> 360; else -> 720 }
        if (Api.prefs.mQuality == "auto" && u.net == Net.Excellent && !Api.prefs.mLowData && !Api.prefs.mBattery) t = 1080
        if (Api.prefs.mLowData || Api.prefs.mBattery) t = minOf(t, 360)
        return t
    }

    // force = true re-applies the send settings even when the target is unchanged.
    private fun applyQuality(force: Boolean = false) {
        val u = ui.value
        // Outside Phase.In nothing is applied and appliedSend keeps its last value.
        if (u.phase != Phase.In) return
        val target = targetSend(u)
        // publish forces this after every negotiation, because the new senders start without the
        // earlier encoding limits.
        if (force || target != appliedSend) {
            appliedSend = target

            // (1) change what we publish. When stopping (target == 0) and not sharing the screen, null the
            // sent video track while audio keeps going; a later target > 0 puts the camera track back.
            val (w, h) = when (target) { 1080 -> 1920 to 1080; 720 -> 1280 to 720; else -> 640 to 360 }
            // Battery saver caps the frame rate at 15 fps whatever the resolution.
            val fps = if (Api.prefs.mBattery) 15 else if (target == 1080) 30 else 24
            if (target == 0) {
                if (!u.sharing) vSender?.setTrack(null, false)      // stop sending video only (keep audio)
            } else {
                if (u.camOn && !u.sharing) {
                    capturer?.changeCaptureFormat(w, h, fps)
                    vSender?.setTrack(videoTrack, false)
                }
                // Only the first encoding is limited; a failure to read or set parameters is
                // ignored.
                vSender?.let { s -> runCatching {
                    val p = s.parameters; p.encodings.firstOrNull()?.let { e ->
                        e.maxBitrateBps = when (target) { 1080 -> 2_800_000; 720 -> 1_300_000; else -> 450_000 }
                        e.maxFramerate = fps
                    }; s.setParameters(p) }
                }
            }
            aSender?.let { s -> runCatching {
                val p = s.parameters; p.encodings.firstOrNull()?.let {
                    // 20 kbps audio on low data or a very weak network, otherwise 48 kbps.
                    it.maxBitrateBps = if (Api.prefs.mLowData || u.net == Net.VeryWeak) 20_000 else 48_000
                }; s.setParameters(p) }
            }
            set { it.copy(sendTarget = target) }
        }

        // (2) ask the subscription for the matching simulcast layer of each video stream; only the
        // focused feed may get the top layer, and no video is requested while audio-only.
        val pc = subPc ?: return
        val autoA = u.audioOnly || u.autoAudioOnly
        // Substream 0 is the lowest simulcast layer and 2 the highest; feeds other than the
        // focused one are held at 1 at most.
        val sub = if (Api.prefs.mLowData || Api.prefs.mBattery || u.net == Net.Weak || u.net == Net.VeryWeak) 0
                  else if (u.net == Net.Good) 1 else 2
        val configs = JSONArray()
        runCatching { pc.transceivers }.getOrDefault(emptyList()).forEach { tr ->
            if (tr.mediaType != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) return@forEach
            val mid = tr.mid ?: return@forEach
            val feed = streams[mid]?.optLong("feed_id") ?: return@forEach
            val focused = feed == u.focus
            configs.put(JSONObject().put("mid", mid).put("send", !autoA)
                .put("substream", if (focused) sub else minOf(sub, 1)).put("temporal", 2))
        }
        val key = configs.toString()
        // The serialized array doubles as the change key, so an identical request is never resent.
        // appliedRecv is set before the send and a failed send is swallowed, so it is retried only
        // when the configuration changes.
        if (key != appliedRecv && configs.length() > 0) {
            appliedRecv = key
            scope.launch { runCatching { janus!!.message(subH, JSONObject().put("request", "configure").put("streams", configs)) } }
        }
    }

    // Poll the publisher connection's stats for the actual bitrate and drive the adaptive ladder.
    private fun startMonitor() {
        // Only one polling loop runs at a time.
        monitor?.cancel()
        // These live per launched loop, so every startMonitor restarts rates and streaks from
        // zero.
        var lastTs = 0L; var lastBytes = 0L; var lastV = 0L; var lastA = 0L
        var bad = 0; var good = 0
        monitor = scope.launch {
            // The loop ends by itself once the call leaves Phase.In.
            while (isActive && ui.value.phase == Phase.In) {
                val s = runCatching { statsReports(pubPc) }.getOrNull()
                if (s != null) {
                    val net = netQuality(s); if (net != ui.value.net) set { it.copy(net = net) }
                    var bytes = 0L; var v = 0L; var a = 0L; var loss = 0.0; var rtt = 0.0; var rttN = 0
                    s.forEach { r ->
                        when (r.type) {
                            "outbound-rtp" -> { bytes += r.longOf("bytesSent");
                                if (r.id.contains("Video")) v = r.longOf("bytesSent") else if (r.id.contains("Audio")) a = r.longOf("bytesSent") }
                            "remote-inbound-rtp" -> { loss = maxOf(loss, r.dbl("fractionLost")); val t = r.dbl("roundTripTime"); if (t > 0) { rtt += t; rttN++ } }
                        }
                    }
                    val now = s.timestamp
                    // Skips the first sample (no baseline yet), a timestamp that did not advance,
                    // and any poll where total bytes did not grow, so no zero or negative rate is
                    // published.
                    if (lastTs > 0 && now > lastTs && bytes > lastBytes) {
                        // The interval is divided by 1000 before dividing the bit count: 125,000
                        // new bytes over a timestamp gap of 1,000,000 gives 1,000,000 / 1000 =
                        // 1000.
                        val kbps = ((bytes - lastBytes) * 8 / ((now - lastTs) / 1000.0)).toInt()
                        // Per-kind rates need their own baseline; with lastV or lastA still 0 the
                        // whole counter would read as one interval's traffic.
                        val vk = if (lastV > 0) ((v - lastV) * 8 / ((now - lastTs) / 1000.0)).toInt() else 0
                        val ak = if (lastA > 0) ((a - lastA) * 8 / ((now - lastTs) / 1000.0)).toInt() else 0
                        set { it.copy(statsKbps = kbps, vKbps = vk, aKbps = ak, fracLost = loss, rttMs = if (rttN > 0) rtt / rttN * 1000 else 0.0) }
                    }
                    lastTs = now; lastBytes = bytes; lastV = v; lastA = a

                    // ---- adaptive bitrate ladder with hysteresis (clamped by the resolution cap) ----
                    val lt1 = targetSend(ui.value)
                    // Loss between 2% and 8% changes neither counter, so a streak only breaks on
                    // the opposite extreme.
                    if (loss > 0.08) { bad++; good = 0 } else if (loss < 0.02) { good++; bad = 0 }
                    // Two consecutive bad samples drop 720 or 1080 to 360; four good ones lift 360
                    // or below to 720. lt2 only decides whether applyQuality runs, and
                    // applyQuality takes its target from targetSend again.
                    val lt2 = when { bad >= 2 -> if (lt1 >= 720) 360 else lt1; good >= 4 -> if (lt1 <= 360) 720 else lt1; else -> lt1 }
                    if (lt2 != lt1 && !ui.value.autoAudioOnly) { set { it.copy(autoQuality = true) }; applyQuality(force = false) }
                    // ---- adaptive audio-only (only in audio-only pref, add hysteresis) ----
                    if (ui.value.audioOnly) {
                        // Resetting good means leaving auto audio-only needs six fresh good
                        // samples after the last drop.
                        if (lt2 <= 360) { good = 0; if (!ui.value.autoAudioOnly) set { it.copy(autoAudioOnly = true) } }
                        else if (ui.value.autoAudioOnly && good >= 6) set { it.copy(autoAudioOnly = false) }
                    } else if (ui.value.autoAudioOnly) set { it.copy(autoAudioOnly = false) }
                }
                // poll ~1s cadence, ~4s under battery saver.
                repeat(if (Api.prefs.mBattery) 4 else 1) { delay(1000) }
            }
        }
    }

    // ---- user preference changes (applied live, no renegotiation) ------------------------
    fun setQuality(q: String) { Api.prefs.mQuality = q; scope.launch { applyQuality(force = true) } }
    fun setLowData(on: Boolean) { Api.prefs.mLowData = on; scope.launch { applyQuality(force = true) } }
    fun setBattery(on: Boolean) { Api.prefs.mBattery = on; scope.launch { applyQuality(force = true) } }
    // ---- audio-only ----------------------------------------------------------------------
    // Turning it off turns the camera back on.
    fun setAudioOnly(on: Boolean): Job = scope.launch {
        if (on) set { it.copy(audioOnly = true, autoAudioOnly = false, camOn = false) }
        else {
            set { it.copy(audioOnly = false, autoAudioOnly = false, camOn = true) }
            // camera() runs after camOn is already true in ui.
            camera()
        }
        applyQuality(force = true)
    }

    fun resumeVideo(): Job = scope.launch {
        set { it.copy(autoAudioOnly = false) }
        applyQuality(force = true)
    }
}
