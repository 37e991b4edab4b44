package net.evtenia.call

/** Re-apply the quality settings to the live call. */
internal fun Meetings.setQuality() = applyQuality(force = true)
