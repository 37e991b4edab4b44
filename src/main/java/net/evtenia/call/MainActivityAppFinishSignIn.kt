package net.evtenia.call

import androidx.compose.runtime.MutableState

// Exchanges the sign-in code for the API token: save token → store/show me →
// start Signal → register push (with prompt) → route to Permissions or Home.
suspend fun finishSignIn(
    activity: MainActivity,
    code: String,
    v: String,
    me: MutableState<Me?>,
    notif: MutableState<Boolean>,
    media: MutableState<Boolean>,
    screen: MutableState<MainActivity.Screen>,
    signErr: MutableState<String?>,
    signBusy: MutableState<Boolean>,
) {
    try {
        val j = Api.appCode(code, v)
        // Cleared only after the exchange succeeds; if appCode throws, the stored PKCE value is
        // kept.
        activity.prefs.pkce = ""
        activity.prefs.token = j.optString("token")
        // Without a "user" object, the stored and shown user stay unchanged.
        j.optJSONObject("user")?.let {
            activity.prefs.meJson = it.toString()
            me.value = Me.from(it)
        }
        Signal.start()
        Push.register(activity.applicationContext, true)
        // Permissions is shown until onboarding is done and both notif and media are true.
        screen.value = if (!activity.prefs.onboarded || !notif.value || !media.value) MainActivity.Screen.Permissions else MainActivity.Screen.Home
    } catch (e: Exception) {
        signErr.value = e.message ?: "Could not sign in."
    } finally {
        signBusy.value = false
    }
}
