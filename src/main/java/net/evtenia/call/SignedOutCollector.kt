/*
 * Flow collector whose emit ignores the Unit value and, only while prefs hold a non-empty token,
 * calls signedOutLocally with the activity, all six state holders and a fixed session-ended
 * message.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** On each emitted event, signs out locally while a token is still stored. */
internal class SignedOutCollector(
    private val activity: MainActivity,
    private val meState: MutableState<Me?>,
    private val contactsState: MutableState<List<Person>>,
    private val callsState: MutableState<List<CallLog>>,
    private val needCodeState: MutableState<Boolean>,
    private val signErrState: MutableState<String?>,
    private val screenState: MutableState<MainActivity.Screen>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // With an empty token the event is dropped, so events arriving while no token is stored
        // change no state and show no message.
        if (activity.prefs.token.isNotEmpty()) signedOutLocally(
            activity, meState, contactsState, callsState, needCodeState,
            signErrState, screenState,
            "Your session ended — please sign in again."
        )
    }
}
