package net.evtenia.call

// reapply the send quality after the battery setting changes
internal fun setBattery() {
    // Passes true, as the audio-only and low-data paths do.
    Meetings.applyQuality(true)
}
