package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Revokes co-host from the member
internal class PersonRowCohostOff(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.cohost(member.pid, false) } }
