/*
 * Formats a note as a checkbox by done, then the owner and a dash unless blank, then the text.
 */
package net.evtenia.call.ui

internal val NotesLine = { it: NoteItem -> (if (it.done) "☑ " else "☐ ") + (if (it.who.isNotBlank()) it.who + " — " else "") + it.t }
