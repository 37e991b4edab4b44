/*
 * Builds a UI update that sets the talking flag on members whose pid equals id and copies the rest
 * unchanged.
 */
package net.evtenia.call

private class OnJanusSetOn(private val id: Long, private val on: Boolean) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui {
        return s.copy(people = s.people.map { p ->
            if (p.pid == id) p.copy(talking = on) else p
        })
    }
}
