package net.evtenia.call

/** Adds or replaces one lobby knock. */
internal class ReplaceKnock(private val knock: Meetings.Knock) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * A repeated lid drops the old knock and appends the new one last.
     */
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(
        lobby = s.lobby.filterNot { it.lid == knock.lid } + knock
    )
}
