/*
 * Starts sign-out from the UI by launching signOutSteps in the activity's lifecycle scope with the
 * states it resets. It returns at once, and nothing here shows progress or errors.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SignOutAction(
    private val activity: MainActivity,
    private val meState: MutableState<Me?>,
    private val contactsState: MutableState<List<Person>>,
    private val callsState: MutableState<List<CallLog>>,
    private val needCodeState: MutableState<Boolean>,
    private val signErrState: MutableState<String?>,
    private val screenState: MutableState<MainActivity.Screen>
) : () -> Unit {
    override fun invoke() {
        activity.lifecycleScope.launch { signOutSteps(activity, meState, contactsState, callsState, needCodeState, signErrState, screenState) }
    }
}
