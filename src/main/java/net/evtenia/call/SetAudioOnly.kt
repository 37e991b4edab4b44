package net.evtenia.call

// toggle audio-only; turning it on while the camera runs also stops the camera
internal fun setAudioOnly(on: Boolean) {
    // A failing stopCapture is ignored, so the camera flag still clears.
    if (on && Meetings.ui.value.camOn) { Meetings.videoTrack?.setEnabled(false); runCatching { Meetings.capturer?.stopCapture() }; Meetings.set(ClearSharing) }
    Meetings.set(AudioOnlyBanner(on))
    Meetings.state()
    Meetings.applyQuality(true)
}
