package net.evtenia.call

/** Flips the speaker route, then records the new speaker state in the UI model. */
suspend fun runToggleSpeaker() {
    val next = !Calls.ui.value.speaker
    Calls.routeSpeaker(next)
    // Runs only after routing returns; a throw leaves speaker state unchanged.
    Calls.set { it.copy(speaker = next) }
}
