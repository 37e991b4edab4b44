/*
 * Prefixes a string with a bullet and space, so "ab" becomes "• ab".
 */
package net.evtenia.call.ui

internal val NotesBullet = { it: String -> "• $it" }
