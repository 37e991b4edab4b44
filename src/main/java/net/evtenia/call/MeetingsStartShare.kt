/*
 * Starts screen sharing in a live meeting from a screen-capture permission result. It first checks
 * the meeting phase and the host's share rule, then calls stopShareNow before starting the call
 * service with share enabled. After a pause it builds the capturer, source and track, keeps them
 * in Meetings, and puts the track on the video sender.
 */
package net.evtenia.call

import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Log
import kotlinx.coroutines.delay
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SurfaceTextureHelper

internal suspend fun meetingsStartShare(data: Intent) {
    val cur = Meetings.ui.value
    // Outside the In phase the request is dropped with no note.
    if (cur.phase != Meetings.Phase.In) return
    if (cur.perms.share == "hosts" && !cur.mod) {
        Meetings.set { it.copy(note = "Only hosts can share in this meeting") }; return
    }
    Meetings.stopShareNow(fromMeeting = false)        // replace, don't stack
    // bring the call service up for screen capture before starting the capturer
    CallService.start(Meetings.app, video = cur.camOn, share = true)
    // Waits 400 ms after starting the service before the capturer is created.
    delay(400)
    try {
        val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // When the system ends the projection, the share is torn down the same way as a local
            // stop.
            override fun onStop() { Meetings.stopShareNow(fromMeeting = false) }
        })
        val helper = SurfaceTextureHelper.create("alphacall-screen", Calls.egl.eglBaseContext)
        // The helper, capturer, source and track are stored in Meetings so stopShareNow can reach
        // them later.
        Meetings.shareHelper = helper
        val src = Calls.factory().createVideoSource(/*isScreencast=*/true)
        cap.initialize(helper, Meetings.app, src.capturerObserver)
        // fit 1280 on the long edge, keep aspect, even dimensions
        val m = Meetings.app.resources.displayMetrics
        val long = maxOf(m.widthPixels, m.heightPixels)
        // Example: on a 1080x2400 screen, s is about 0.533, giving 576x1280; on screens under
        // 1280, s caps at 1.
        val s = (1280f / long.coerceAtLeast(1)).coerceAtMost(1f)
        cap.startCapture(((m.widthPixels * s).toInt() / 2) * 2, ((m.heightPixels * s).toInt() / 2) * 2, 15)
        Meetings.shareCap = cap; Meetings.shareSrc = src
        val track = Calls.factory().createVideoTrack("ms0", src)
        // The screen track replaces what the sender carried; with no sender, nothing is sent.
        Meetings.vSender?.setTrack(track, false)
        Meetings.shareTrack = track
        Meetings.set { it.copy(sharing = true) }
        Meetings.state()
    } catch (e: Exception) {
        Log.w("AlphaMeet", "share", e)
        Meetings.stopShareNow(fromMeeting = false)
        Meetings.set { it.copy(note = "Could not start screen share \u2014 try again") }
    }
}
