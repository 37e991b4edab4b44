package net.evtenia.call

/**
 * Toggle noise suppression. The audio constraints are applied when the source is
 * created, so a change needs a fresh capture track: rebuild the local audio source +
 * track and swap it onto the audio sender. Outside an active call only the preference
 * is saved.
 */
internal fun Meetings.setNoise(on: Boolean) {
    // The preference is saved first so that it is kept even when no call is active and the early
    // return is taken.
    Api.prefs.mNoise = on
    if (ui.value.phase != Meetings.Phase.In) return
    val factory = Calls.factory()
    val oldTrack = audioTrack
    val oldSrc = audioSrc
    val newSrc = factory.createAudioSource(audioConstraints())
    // The suffix from the clock gives the new track a different id from the one it replaces.
    val newTrack = factory.createAudioTrack("ma" + (System.nanoTime() % 1000), newSrc)
    // The new track keeps the current mute state.
    newTrack.setEnabled(ui.value.micOn)
    audioSrc = newSrc
    audioTrack = newTrack
    // With false, the sender does not take ownership, so the old track and source are disposed
    // here instead.
    aSender?.setTrack(audioTrack, false)
    // These are disposed only after the sender has switched to the new track.
    oldTrack?.dispose(); oldSrc?.dispose()
    set { it.copy(note = if (on) "Noise suppression on" else "Noise suppression off") }
}
