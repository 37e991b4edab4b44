package net.evtenia.call.ui

/** Single-character avatar label, uppercased. */
internal val AvatarInitials: (String) -> CharSequence = { it.first().toString().uppercase() }
