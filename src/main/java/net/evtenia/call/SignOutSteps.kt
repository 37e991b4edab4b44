/*
 * Signs out in order: unregisters push for the app context, tells the server through Api.signOut,
 * then clears the local session through appSignedOutLocally.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

suspend fun signOutSteps(activity: MainActivity,
                         meState: MutableState<Me?>,
                         contactsState: MutableState<List<Person>>,
                         callsState: MutableState<List<CallLog>>,
                         needCodeState: MutableState<Boolean>,
                         signErrState: MutableState<String?>,
                         screenState: MutableState<MainActivity.Screen>) {
    Push.unregister(activity.applicationContext)
    Api.signOut()
    // This runs only after both calls above have returned without throwing.
    MainActivity.appSignedOutLocally(activity, meState, contactsState, callsState, needCodeState, signErrState, screenState, null)
}
