/*
 * Click handler that stores this member in the shared details state, which selects whose details
 * are shown.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Meetings

internal class MeetPeopleDetailsAction(private val p: Meetings.Member, private val details: MutableState<Meetings.Member?>) : () -> Unit {
    override fun invoke() {
        details.value = p
    }
}
