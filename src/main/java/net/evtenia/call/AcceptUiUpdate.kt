package net.evtenia.call

/** Switches the call UI from ringing (Incoming) to connecting. */
class AcceptUiUpdate(private val media: String) : (Calls.Ui) -> Calls.Ui {
    /**
     * Camera and speaker start on only when media is exactly "video"; any other value turns both
     * off.
     */
    override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(
        phase = Calls.Phase.Connecting,
        camOn = media == "video",
        speaker = media == "video",
        note = "Connecting…",
    )
}
