/*
 * Tab-bar callback that writes the picked tab into shared Compose state.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Tab

/** Switch to the picked tab. */
internal class TabPick(private val tab: MutableState<Tab>) : (Tab) -> Unit {
    override fun invoke(it: Tab) {
        tab.value = it
    }
}
