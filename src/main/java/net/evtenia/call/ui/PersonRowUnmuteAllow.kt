/*
 * Invoking it calls Meetings.unmuteAllow with the pid of this member.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class PersonRowUnmuteAllow(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.unmuteAllow(member.pid) } }
