package net.evtenia.call

/** Records which camera is now live; [CameraSwitchCallback] posts this when the switch lands. */
internal class SwitchedCameraUpdate(private val front: Boolean) : (Calls.Ui) -> Calls.Ui {
    /**
     * Uses the reported camera rather than toggling the previous value.
     */
    override fun invoke(ui: Calls.Ui): Calls.Ui = ui.copy(frontCam = front)
}
