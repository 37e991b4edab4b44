/*
 * Leaves at once, marks the meeting ended with an optional reason, then resets the UI after 1.2
 * seconds.
 */
package net.evtenia.call

import kotlinx.coroutines.delay

internal suspend fun teardown(reason: String?) {
    Meetings.leaveNow(true)
    Meetings.set(LeaveEndedUi)
    // Applied after LeaveEndedUi, so a given reason replaces its default error text.
    reason?.let { r -> Meetings.set { it.copy(error = r) } }
    delay(1200)
    // The reset happens only if the phase is still Ended, so a state that moved on during the
    // pause is kept.
    if (Meetings.ui.value.phase == Meetings.Phase.Ended) Meetings.ui.value = Meetings.Ui()
}
