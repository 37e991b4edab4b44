/*
 * Flips the camera. Turning it on is refused with a note if the host forced it off or has video
 * off for non-moderators.
 */
package net.evtenia.call

fun meetingsToggleCam() {
    val on = !Meetings.ui.value.camOn
    if (on && Meetings.ui.value.camForced) {
        Meetings.set { it.copy(note = "The host turned your camera off.") }; return
    }
    if (on && !Meetings.ui.value.perms.video && !Meetings.ui.value.mod) {
        Meetings.set { it.copy(note = "The host has cameras off for this meeting.") }; return
    }
    if (on) {
        Meetings.camera()
        // While sharing, the screen track is put on the video sender again after camera() runs.
        if (Meetings.ui.value.sharing) Meetings.shareTrack?.let { Meetings.vSender?.setTrack(it, false) }
    } else {
        Meetings.videoTrack?.setEnabled(false)
        // Errors from stopping the capturer are ignored, so camOn still becomes false.
        runCatching { Meetings.capturer?.stopCapture() }
    }
    Meetings.set { it.copy(camOn = on) }
    Meetings.state()
}
