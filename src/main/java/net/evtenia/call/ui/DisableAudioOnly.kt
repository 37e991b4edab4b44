package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Turns audio-only mode off
internal object DisableAudioOnly : () -> Unit { override fun invoke() { Meetings.setAudioOnly(false) } }
