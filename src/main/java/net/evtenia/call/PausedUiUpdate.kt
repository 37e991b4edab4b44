package net.evtenia.call

/** Turns the microphone off and shows the paused notice while another call takes over. */
internal object PausedUiUpdate : (Calls.Ui) -> Calls.Ui {
    /**
     * Phase stays unchanged; RestoredUiUpdate later restores micOn from Calls.micBefore.
     */
    override fun invoke(ui: Calls.Ui): Calls.Ui =
        ui.copy(micOn = false, note = "Paused for another call")
}
