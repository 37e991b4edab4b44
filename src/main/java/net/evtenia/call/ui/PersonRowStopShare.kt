package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Stops this member's share
internal class PersonRowStopShare(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.stopShareOf(member.pid) } }
