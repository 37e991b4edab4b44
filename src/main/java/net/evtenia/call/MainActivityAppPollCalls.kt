package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Refreshes the call log and the user after 600 ms, but only while no call is
// active (phase == Idle) and the Home screen is shown.
suspend fun pollCalls(
    activity: MainActivity,
    callUi: State<Calls.Ui>,
    screen: MutableState<MainActivity.Screen>,
    callsFilter: MutableState<String>,
    calls: MutableState<List<CallLog>>,
    me: MutableState<Me?>,
    missed: MutableState<Int>,
) {
    // The guard runs only before the delay, so a call starting during the 600 ms still gets both
    // refreshes.
    if (callUi.value.phase != Calls.Phase.Idle || screen.value != MainActivity.Screen.Home) return
    delay(600)
    refreshCalls(activity, callsFilter, calls)
    refreshMe(activity, me, missed)
}
