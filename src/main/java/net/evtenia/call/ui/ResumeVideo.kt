/*
 * A stateless callback object that delegates straight to Meetings.resumeVideo when invoked.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object ResumeVideo : () -> Unit { override fun invoke() { Meetings.resumeVideo() } }
