/*
 * Implements () -> Unit so it can be passed wherever a no-argument callback is taken, and it
 * writes only the tab state.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Tab

/** Switches to the Recents tab. */
internal class OpenRecentsTab(
    private val tabState: MutableState<Tab>,
) : () -> Unit {
    override fun invoke() {
        tabState.value = Tab.Recents
    }
}
