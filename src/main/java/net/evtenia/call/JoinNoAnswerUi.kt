/*
 * Ends the join attempt, keeping the room details, and asks the user to check the connection.
 */
package net.evtenia.call

internal object JoinNoAnswerUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(phase = Meetings.Phase.Ended, note = "The meeting did not answer — check your connection and try again.")
}
