/*
 * Factory object that creates a fresh mutable tab state, starting on the Recents tab.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import net.evtenia.call.ui.Tab

internal object TabStateInit : () -> MutableState<Tab> {
    override fun invoke(): MutableState<Tab> = mutableStateOf(Tab.Recents)
}
