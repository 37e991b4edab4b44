package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Stops my own share right away, no confirmation
internal object StopShare : () -> Unit { override fun invoke() { Meetings.stopShare() } }
