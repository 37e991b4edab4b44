package net.evtenia.call

/**
 * Both the reason and the true flag differ from the failure paths.
 */
internal suspend fun hangupCall() { Calls.end("Call ended", true) }
