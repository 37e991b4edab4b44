/*
 * Sends a new presence over Signal and updates the local profile to match.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class PresenceSetter(private val me: MutableState<Me?>) : (String) -> Unit {
    override fun invoke(p: String) {
        Signal.send(JSONObject().put("t", "presence.set").put("presence", p))
        // This stays null when no profile has loaded.
        me.value = me.value?.copy(presence = p)
    }
}
