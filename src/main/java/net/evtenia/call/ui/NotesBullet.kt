package net.evtenia.call.ui

/**
 * Prefixes a bullet, e.g. "milk" becomes "• milk".
 */
private val NotesBullet = { it: String -> "• $it" }
