/*
 * Navigation callback that switches the shared screen state to Server; no other state is touched.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.MainActivity.Screen

/** Open the server screen. */
internal class OpenServerAction(private val screen: MutableState<Screen>) : () -> Unit {
    override fun invoke() {
        screen.value = Screen.Server
    }
}
