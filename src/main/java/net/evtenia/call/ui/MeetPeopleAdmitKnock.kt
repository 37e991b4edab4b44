/*
 * Click handler that admits one knock by calling onAdmit with its lid and true.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal class MeetPeopleAdmitKnock(private val onAdmit: (lid: String, admit: Boolean) -> Unit, private val k: Meetings.Knock) : () -> Unit {
    override fun invoke() {
        onAdmit(k.lid, true)
    }
}
