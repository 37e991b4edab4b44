package net.evtenia.call

/** Adds or replaces one roster member while keeping the list unique. */
private class ReplaceMember(private val x: Meetings.Member) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui {
        // Dropping any same pid first keeps pids unique; the updated member moves last.
        return s.copy(people = s.people.filterNot { it.pid == x.pid } + x)
    }
}
