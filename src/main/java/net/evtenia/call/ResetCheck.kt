/*
 * A callable that sets the server check back to Idle and returns to the Server screen.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Check

class ResetCheck(
    private val check: MutableState<Check>,
    private val screen: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        check.value = Check.Idle
        screen.value = MainActivity.Screen.Server
    }
}
