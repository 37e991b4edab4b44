/*
 * Hands this member's pid to the supplied onPrivate callback each time it is invoked.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class PersonRowPrivate(private val onPrivate: (Long) -> Unit, private val member: Meetings.Member) : () -> Unit { override fun invoke() { onPrivate(member.pid) } }
