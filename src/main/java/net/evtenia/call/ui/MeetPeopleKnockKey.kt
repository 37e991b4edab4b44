/*
 * Builds a knock's list key; the "l" prefix keeps it apart from member keys, which start with "p".
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object MeetPeopleKnockKey : (Meetings.Knock) -> String {
    override fun invoke(
        it: Meetings.Knock
    ): String {
        return "l" + it.lid
    }
}
