package net.evtenia.call

/**
 * Push-to-talk. When on, the microphone is gated: the local audio track starts
 * disabled. Persist the preference and apply it to the live track now.
 */
internal fun Meetings.setPttBody(on: Boolean) {
    Api.prefs.mPtt = on
    if (on) {
        // Both the live track and the micOn state are muted. Turning push-to-talk off later does
        // not unmute them.
        audioTrack?.setEnabled(false)              // start silent; the button arms the mic
        set {
            it.copy(
                note = "Push-to-talk on — hold the button to speak",
                micOn = false,
                ptt = true
            )
        }
    } else {
        set { it.copy(note = "Push-to-talk off", ptt = false) }
    }
    state()
}
