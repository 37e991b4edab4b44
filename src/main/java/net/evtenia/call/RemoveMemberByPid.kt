/*
 * Filters out every member with this pid; an unknown pid leaves the roster unchanged.
 */
package net.evtenia.call

/** Removes one roster member. */
internal class RemoveMemberByPid(private val pid: Long) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui {
        return s.copy(people = s.people.filterNot { it.pid == pid })
    }
}
