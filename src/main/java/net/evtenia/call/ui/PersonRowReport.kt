package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Meetings

// Marks this member as the one to report
internal class PersonRowReport(private val member: Meetings.Member, private val reportForState: MutableState<Meetings.Member?>) : () -> Unit { override fun invoke() { reportForState.value = member } }
