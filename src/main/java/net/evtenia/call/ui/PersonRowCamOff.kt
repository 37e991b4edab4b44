package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Toggles the forced camera-off state of this member
internal class PersonRowCamOff(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.camOff(member.pid, !member.forcedCamOff) } }
