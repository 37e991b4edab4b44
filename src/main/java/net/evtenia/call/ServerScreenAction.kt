/*
 * Navigates to the Server screen by setting the shared screen state, and changes nothing else.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

class ServerScreenAction(
    private val screenState: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        MainActivity.appSetScreen(screenState, MainActivity.Screen.Server)
    }
}
