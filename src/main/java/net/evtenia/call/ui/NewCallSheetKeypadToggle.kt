package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class NewCallSheetKeypadToggle(
    private val keypadState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Reads the state when tapped, so repeated taps alternate true and false.
        setNewCallKeypad(
            keypadState,
            !getNewCallKeypad(keypadState)
        )
    }
}
