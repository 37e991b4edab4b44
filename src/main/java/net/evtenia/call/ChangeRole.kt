package net.evtenia.call

/** Updates self role and replaces the lobby snapshot. */
internal class ChangeRole(private val role: String, private val l: List<Meetings.Knock>) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Any role but host gets the co-host toast; a null me stays null.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(
        me = it.me?.copy(role = role),
        note = if (role == "host") "You are now the host" else "You are now a co-host",
        lobby = l
    )
}
