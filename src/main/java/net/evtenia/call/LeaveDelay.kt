package net.evtenia.call

import kotlinx.coroutines.delay

private suspend fun leaveDelay() {
    Meetings.leaveNow(true)
    Meetings.set(LeaveEndedUi)
    delay(1200)
    // Resets only if still Ended, so a rejoin within 1.2 s keeps its state.
    if (Meetings.ui.value.phase == Meetings.Phase.Ended) Meetings.ui.value = Meetings.Ui()
}
