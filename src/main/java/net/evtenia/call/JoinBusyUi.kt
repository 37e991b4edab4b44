/*
 * Ignores the current UI and builds a fresh Ended state, dropping the room details.
 */
package net.evtenia.call

internal object JoinBusyUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = Meetings.Ui(Meetings.Phase.Ended, note = "Finish your call first.")
}
