/*
 * Callable that replaces the shared screen state with the back target of the current screen.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

/** Back goes to the previous screen; other screens stay where they are. */
internal class ScreenBackLambda(
    private val screenState: MutableState<MainActivity.Screen>,
) : () -> Unit {
    override fun invoke() {
        val screen = screenState.value
        // For example, Features goes to Welcome, SignIn goes to Server and Ready goes to Home,
        // while any other screen writes its own value back.
        screenState.value = when (screen) {
            MainActivity.Screen.Features, MainActivity.Screen.Server -> MainActivity.Screen.Welcome
            MainActivity.Screen.SignIn -> MainActivity.Screen.Server
            MainActivity.Screen.Permissions, MainActivity.Screen.Ready -> MainActivity.Screen.Home
            else -> screenState.value
        }
    }
}
