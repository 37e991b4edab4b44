package net.evtenia.call

// mark the camera as off once audio-only stops it
internal object ClearSharing : (Meetings.Ui) -> Meetings.Ui { override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(camOn = false) }
