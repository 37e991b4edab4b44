package net.evtenia.call

/** Sets the local member. */
private class SetMe(private val x: Meetings.Member) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Overwrites me entirely, so a role set earlier by ChangeRole is replaced.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(me = x)
}
