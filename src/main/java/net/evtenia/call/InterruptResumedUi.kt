/*
 * Clears the interrupted flag. The mic state comes from Meetings.micBefore and the current ptt,
 * not from the argument.
 */
package net.evtenia.call

internal object InterruptResumedUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(note = "You're back", micOn = Meetings.micBefore && !Meetings.ui.value.ptt, interrupted = false)
}
