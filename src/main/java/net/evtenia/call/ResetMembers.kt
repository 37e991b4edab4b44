package net.evtenia.call

/** Clears the sharing flag of every member and of the local state. */
private object ResetMembers : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Members keep their order and identity; only every sharing flag becomes false.
     */
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(
        people = s.people.map { it.copy(sharing = false) },
        sharing = false
    )
}
