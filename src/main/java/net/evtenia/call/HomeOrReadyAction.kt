package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.MainActivity.Screen

/** Go home once onboarded, otherwise to the ready screen. */
internal class HomeOrReadyAction(
    private val activity: MainActivity,
    private val screen: MutableState<Screen>,
) : () -> Unit {
    override fun invoke() {
        // The flag is read at click time, so Ready shows until onboarding finishes.
        screen.value = if (activity.prefs.onboarded) Screen.Home else Screen.Ready
    }
}
