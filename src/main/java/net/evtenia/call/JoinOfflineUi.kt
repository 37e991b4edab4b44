/*
 * Ends the attempt when signalling never came Online, keeping the other UI fields.
 */
package net.evtenia.call

internal object JoinOfflineUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(phase = Meetings.Phase.Ended, note = "You are offline — check your connection.")
}
