/*
 * Routes to Home when a saved token exists, and to the Welcome screen when the token is empty.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

class WelcomeOrHomeAction(
    private val activity: MainActivity,
    private val screenState: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        MainActivity.appSetScreen(screenState, if (activity.prefs.token.isNotEmpty()) MainActivity.Screen.Home else MainActivity.Screen.Welcome)
    }
}
