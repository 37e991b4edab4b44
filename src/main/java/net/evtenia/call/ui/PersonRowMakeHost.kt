package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Hands host rights to the member
internal class PersonRowMakeHost(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.makeHost(member.pid) } }
