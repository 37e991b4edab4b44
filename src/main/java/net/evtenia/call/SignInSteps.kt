/*
 * Runs one sign-in attempt against the server. If the reply asks for a code, it only shows the
 * code prompt and stops. Otherwise it saves the token and user to prefs, publishes the user, calls
 * Signal.start and Push.register, and routes onward. Any exception becomes the shown error, and
 * the busy flag is cleared on every path.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

suspend fun signInSteps(portal: Boolean,
                        id: String,
                        pw: String,
                        code: String?,
                        activity: MainActivity,
                        needCodeState: MutableState<Boolean>,
                        meState: MutableState<Me?>,
                        notifState: MutableState<Boolean>,
                        mediaState: MutableState<Boolean>,
                        screenState: MutableState<MainActivity.Screen>,
                        signErrState: MutableState<String?>,
                        signBusyState: MutableState<Boolean>) {
    try {
        val json = Api.signIn(portal, id, pw, code)
        if (json.optBoolean("needCode")) {
            MainActivity.appSetNeedCode(needCodeState, true)
            // Returning inside try still runs finally, so busy is cleared while the token and
            // prefs are left as they were.
            return
        }
        activity.prefs.token = json.optString("token")
        json.optJSONObject("user")?.let {
            activity.prefs.meJson = it.toString()
            MainActivity.appSetMe(meState, Me.from(it))
        }
        MainActivity.appSetNeedCode(needCodeState, false)
        Signal.start()
        Push.register(activity.applicationContext, true)
        // Home needs onboarding done and both the notification and media flags true; for example,
        // being onboarded with media false leads to Permissions.
        MainActivity.appSetScreen(screenState, if (activity.prefs.onboarded && MainActivity.appGetNotif(notifState) && MainActivity.appGetMedia(mediaState)) MainActivity.Screen.Home else MainActivity.Screen.Permissions)
    } catch (e: Exception) {
        // An exception without a message falls back to this fixed text.
        MainActivity.appSetSignErr(signErrState, e.message ?: "Could not sign in.")
    } finally {
        MainActivity.appSetSignBusy(signBusyState, false)
    }
}
