/*
 * Marks the UI interrupted, shows the mic as off and adds a pause note.
 */
package net.evtenia.call

internal object InterruptPausedUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(note = "Paused for another call", micOn = false, interrupted = true)
}
