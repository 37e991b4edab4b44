/*
 * Turns a dialled number into a call. A failed search counts as no match, and a person whose
 * extension string equals the number exactly gets an audio CallActivity. Otherwise the server
 * places the call only if its info marks phone support, and a blank reply is replaced by a default
 * toast.
 */
package net.evtenia.call

import android.content.Intent
import androidx.compose.runtime.MutableState

internal suspend fun placeCall(activity: MainActivity, num: String, infoState: MutableState<ServerInfo?>) {
    // an in-app call when the dialled number belongs to another user
    val person = runCatching { Api.search(num) }.getOrElse { emptyList() }
        .firstOrNull { it.ext?.toString() == num }
    if (person != null) {
        activity.startActivity(Intent(activity, CallActivity::class.java)
            .putExtra("dial", person.id).putExtra("name", person.display)
            .putExtra("username", person.username).putExtra("avatar", person.avatar)
            .putExtra("media", "audio"))
        return
    }
    // otherwise the server rings your desk phone
    val info = infoState.value
    // Null info counts as no phone support.
    if (info?.phone != true) {
        activity.toast("Nobody has extension $num on this server.")
        return
    }
    runCatching { Api.originate(num) }
        .onSuccess { seq -> activity.toast(seq.ifBlank { "Your desk phone is ringing." }) }
        .onFailure { e -> activity.toast(e.message ?: "The call could not be placed.") }
}
