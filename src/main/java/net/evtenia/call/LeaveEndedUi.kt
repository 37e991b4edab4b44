/*
 * Stateless UI update that sets the phase to Ended with a left-meeting message and keeps every
 * other field.
 */
package net.evtenia.call

internal object LeaveEndedUi : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(
            phase = Meetings.Phase.Ended,
            error = "You left the meeting",
        )
    }
}
