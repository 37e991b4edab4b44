package net.evtenia.call.ui

/** Single-character avatar label, uppercased; "?" for an empty name. */
internal val AvatarInitials: (String) -> CharSequence = { it.take(1).uppercase().ifBlank { "?" } }
