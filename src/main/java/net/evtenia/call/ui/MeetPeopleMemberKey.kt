/*
 * Builds a member's list key as "p" plus the pid, so pid 7 gives "p7".
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object MeetPeopleMemberKey : (Meetings.Member) -> String {
    override fun invoke(
        it: Meetings.Member
    ): String {
        return "p" + it.pid
    }
}
