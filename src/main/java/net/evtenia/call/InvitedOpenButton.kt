/*
 * Draws an invite's Open button whose click handler is a JoinInvitedAndClearLambda built from the
 * room, the invite state and the activity.
 */
package net.evtenia.call

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/** Invite button; its click handler is remembered across recompositions. */
internal class InvitedOpenButton(private val invited: MutableState<JSONObject?>, private val room: Room, private val activity: MainActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on room alone: a new handler is built only when the room changes.
        val onClick = remember(room) { JoinInvitedAndClearLambda(room, invited, activity) }
        TextButton(onClick = onClick) {
            Text("Open")
        }
    }
}
