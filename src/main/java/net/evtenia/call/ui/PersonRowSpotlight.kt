package net.evtenia.call.ui

import net.evtenia.call.Meetings

// Toggles the spotlight on this member; 0 clears it
internal class PersonRowSpotlight(private val ui: Meetings.Ui, private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.spotlight(if (ui.spotlight == member.pid) 0L else member.pid) } }
