package net.evtenia.call

/** Marks the call ended and shows [reason]. */
internal class EndedUiUpdate(private val reason: String) : (Calls.Ui) -> Calls.Ui {
    /**
     * Clearing rejected keeps an earlier rejection from showing on this screen.
     */
    override fun invoke(ui: Calls.Ui): Calls.Ui =
        ui.copy(phase = Calls.Phase.Ended, rejected = false, note = reason)
}
