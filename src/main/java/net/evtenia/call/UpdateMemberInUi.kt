/*
 * swap in the member with the same pid, keeping its current talking flag
 */
package net.evtenia.call

internal class UpdateMemberInUi(private val x: Meetings.Member) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(people = s.people.map { if (it.pid == x.pid) x.copy(talking = it.talking) else it })
}
