package net.evtenia.call

import androidx.compose.runtime.MutableState

// Re-fetches the call log when the Home screen is shown.
suspend fun refreshOnHome(
    activity: MainActivity,
    screen: MutableState<MainActivity.Screen>,
    callsFilter: MutableState<String>,
    calls: MutableState<List<CallLog>>,
) {
    // On any other screen this returns without fetching, leaving the log as last loaded.
    if (screen.value == MainActivity.Screen.Home) {
        refreshCalls(activity, callsFilter, calls)
    }
}
