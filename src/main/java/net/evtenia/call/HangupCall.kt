/*
 * Ends the current call with the note "Call ended", passing true to Calls.end.
 */
package net.evtenia.call

internal suspend fun runHangup() { Calls.end("Call ended", true) }
