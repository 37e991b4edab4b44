package net.evtenia.call

/** Re-apply the quality settings to the live call, showing a note. */
internal fun Meetings.setQuality() = applyQuality(showNote = true)
