package net.evtenia.call

/** Restores the microphone state from before the interruption and clears the notice. */
internal object RestoredUiUpdate : (Calls.Ui) -> Calls.Ui {
    /**
     * Calls.micBefore is read when applied; an empty note clears the notice.
     */
    override fun invoke(ui: Calls.Ui): Calls.Ui =
        ui.copy(micOn = Calls.micBefore, note = "")
}
