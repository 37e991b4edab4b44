package net.evtenia.call.ui

/** One note line: its text, who it belongs to, and whether it is done. */
internal data class NoteItem(
  val t: String,
  val who: String,
  val done: Boolean,
)
