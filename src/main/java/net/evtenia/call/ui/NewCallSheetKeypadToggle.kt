/*
 * Flips the shared keypad boolean on each call, so two calls restore the starting value.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class NewCallSheetKeypadToggle(
    private val keypadState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        keypadState.value = !keypadState.value
    }
}
