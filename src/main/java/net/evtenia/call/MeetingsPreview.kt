/*
 * Stops any running preview and picks a camera with the requested facing, falling back to the
 * first device. It starts 1280x720 capture at 30 fps through an effects processor. The helper,
 * capturer and source are kept in Meetings so they can be released later. The track is published
 * via Meetings.preview. With no camera, it returns without a preview.
 */
package net.evtenia.call

import org.webrtc.Camera2Enumerator
import org.webrtc.SurfaceTextureHelper

/** Local camera preview. */
internal suspend fun startPreview(front: Boolean) {
    Meetings.stopPreviewNow()
    val enum = Camera2Enumerator(Meetings.app)
    val name = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) == front }
        ?: enum.deviceNames.firstOrNull() ?: return
    val cap = enum.createCapturer(name, null) ?: return
    val helper = SurfaceTextureHelper.create("alphacall-preview", Calls.egl.eglBaseContext)
    Meetings.pvHelper = helper
    val src = Calls.factory().createVideoSource(false); src.setVideoProcessor(Effects.Processor())
    cap.initialize(helper, Meetings.app, src.capturerObserver); cap.startCapture(1280, 720, 30)
    Meetings.pvCap = cap; Meetings.pvSrc = src
    Meetings.preview.value = Calls.factory().createVideoTrack("pv0", src)
}
