/*
 * Copies the call UI into the Connecting phase with a connecting note.
 */
package net.evtenia.call

internal object ConnectingUi : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui =
        it.copy(phase = Calls.Phase.Connecting, note = "Connecting…")
}
