/*
 * Applies a confirmed server check. When the check succeeded and carries server details, it stores
 * that host and name in prefs and publishes the details. If the host differs from the stored one
 * and a token is held, it first signs out locally. In every case it then clears the sign-in error
 * and the code prompt, and routes to Home or SignIn.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Check

class ConfirmCheckAction(
    private val activity: MainActivity,
    private val checkState: MutableState<Check>,
    private val meState: MutableState<Me?>,
    private val contactsState: MutableState<List<Person>>,
    private val callsState: MutableState<List<CallLog>>,
    private val needCodeState: MutableState<Boolean>,
    private val signErrState: MutableState<String?>,
    private val screenState: MutableState<MainActivity.Screen>,
    private val infoState: MutableState<ServerInfo?>
) : () -> Unit {
    override fun invoke() {
        val c = MainActivity.appGetCheck(checkState)
        if (c is Check.Ok) {
            c.info?.let { info ->
                // Moving to another server drops the session held for the old one
                if (info.host != activity.prefs.server && activity.prefs.token.isNotEmpty())
                    MainActivity.appSignedOutLocally(activity, meState, contactsState, callsState, needCodeState, signErrState, screenState, null)
                activity.prefs.server = info.host
                activity.prefs.serverName = info.name
                MainActivity.appSetInfo(infoState, info)
            }
        }
        MainActivity.appSetSignErr(signErrState, null)
        MainActivity.appSetNeedCode(needCodeState, false)
        // The token is read after the possible local sign-out above, so that sign-out's effect on
        // prefs decides which screen follows.
        MainActivity.appSetScreen(screenState, if (activity.prefs.token.isNotEmpty()) MainActivity.Screen.Home else MainActivity.Screen.SignIn)
    }
}
