/*
 * Switches to the Key phase and sets the e2ee flag, asking for the full link with its key.
 */
package net.evtenia.call

private object JoinedE2eeUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(phase = Meetings.Phase.Key, note = "This meeting is end-to-end encrypted — paste its full link (with #k=…).", e2ee = true)
}
