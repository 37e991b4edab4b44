package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Grants the member co-host
internal class PersonRowCohostOn(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.cohost(member.pid, true) } }
