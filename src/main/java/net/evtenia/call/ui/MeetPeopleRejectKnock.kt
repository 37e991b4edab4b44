/*
 * Click handler that rejects one knock by calling onAdmit with its lid and false.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class MeetPeopleRejectKnock(private val onAdmit: (lid: String, admit: Boolean) -> Unit, private val k: Meetings.Knock) : () -> Unit {
    override fun invoke() {
        onAdmit(k.lid, false)
    }
}
