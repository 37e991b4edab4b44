/*
 * Assigns the given flag to the end-to-end encryption state holder whenever it is called.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class E2eeToggleSetter(
    private val e2eeDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        e2eeDelegate.value = enabled
    }
}
