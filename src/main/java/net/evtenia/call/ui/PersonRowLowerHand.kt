package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Lowers this member's hand
internal class PersonRowLowerHand(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.lowerHand(member.pid) } }
