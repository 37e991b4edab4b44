/*
 * Suspending job that sends the chosen gender to the server and, on success, caches the returned
 * user in prefs and sets it as the current Me.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState

internal class SaveGenderJob(
    private val gender: String,
    private val activity: MainActivity,
    private val meState: MutableState<Me?>,
) {
    suspend operator fun invoke() {
        // Any exception from the call lands in onFailure, and a response without a "user" object
        // saves nothing and shows no message.
        runCatching { Api.setGender(gender) }
            .onSuccess { u ->
                u.optJSONObject("user")?.let { user ->
                    activity.prefs.meJson = user.toString()
                    meState.value = Me.from(user)
                }
            }
            .onFailure { activity.toast(it.message ?: "Could not save.") }
    }
}
