package net.evtenia.call

// reapply the send quality after the low-data setting changes
internal fun setLowData() { Meetings.applyQuality(true) }
