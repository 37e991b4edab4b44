/*
 * Calls the given onMute callback with this member's pid when invoked.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class PersonRowMute(private val onMute: (Long) -> Unit, private val member: Meetings.Member) : () -> Unit { override fun invoke() { onMute(member.pid) } }
