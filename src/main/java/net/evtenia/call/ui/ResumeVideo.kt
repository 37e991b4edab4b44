package net.evtenia.call.ui

import net.evtenia.call.Meetings

/**
 * Resumes video through Meetings; it takes no arguments and keeps no state.
 */
private object ResumeVideo : () -> Unit { override fun invoke() { Meetings.resumeVideo() } }
