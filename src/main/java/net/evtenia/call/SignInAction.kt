/*
 * Starts a sign-in from the UI. It marks sign-in busy and clears the last error at once. It then
 * runs signInSteps in the activity's lifecycle coroutine scope, and that function clears the busy
 * flag when it ends.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SignInAction(
    private val activity: MainActivity,
    private val signBusyState: MutableState<Boolean>,
    private val signErrState: MutableState<String?>,
    private val needCodeState: MutableState<Boolean>,
    private val meState: MutableState<Me?>,
    private val notifState: MutableState<Boolean>,
    private val mediaState: MutableState<Boolean>,
    private val screenState: MutableState<MainActivity.Screen>
) : (Boolean, String, String, String?) -> Unit {
    override fun invoke(portal: Boolean, id: String, pw: String, code: String?) {
        MainActivity.appSetSignBusy(signBusyState, true)
        MainActivity.appSetSignErr(signErrState, null)
        // The coroutine is tied to the activity's lifecycle, so it is cancelled if the activity is
        // destroyed mid-request.
        activity.lifecycleScope.launch { signInSteps(portal, id, pw, code, activity, needCodeState, meState, notifState, mediaState, screenState, signErrState, signBusyState) }
    }
}
