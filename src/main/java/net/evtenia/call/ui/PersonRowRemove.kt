/*
 * Passes this member's pid to the injected onRemove callback whenever invoked; nothing else
 * happens.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class PersonRowRemove(private val onRemove: (Long) -> Unit, private val member: Meetings.Member) : () -> Unit { override fun invoke() { onRemove(member.pid) } }
