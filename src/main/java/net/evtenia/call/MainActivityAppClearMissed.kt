package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Tab

// When the Recents tab is selected and there are missed calls, marks the calls
// as seen on the server (failures ignored) and zeroes the local badge.
suspend fun clearMissedOnRecents(
    tab: MutableState<Tab>,
    missed: MutableState<Int>,
) {
    if (tab.value == Tab.Recents && missed.value > 0) {
        runCatching { Api.callsSeen() }
        // The badge is zeroed even when the server call fails, so no retry follows.
        missed.value = 0
    }
}
