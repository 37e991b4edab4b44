package net.evtenia.call

// resume our outgoing video: clear the flag, then reapply the send quality
internal fun resumeVideo() {
    // Recording is cleared before applyQuality runs.
    Meetings.set(ResumeVideoReset)
    Meetings.applyQuality(true)
}
