/*
 * Pins this member by passing its pid to Meetings.pin when invoked.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class PersonRowPin(private val member: Meetings.Member) : () -> Unit { override fun invoke() { Meetings.pin(member.pid) } }
