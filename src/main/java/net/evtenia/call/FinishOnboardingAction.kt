/*
 * Persists the onboarded flag, which HomeOrReadyAction reads to choose Home over Ready, then shows
 * the home screen.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.MainActivity.Screen

/** Finish onboarding and go home. */
internal class FinishOnboardingAction(
    private val activity: MainActivity,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        activity.prefs.onboarded = true
        screen.value = Screen.Home
    }
}
