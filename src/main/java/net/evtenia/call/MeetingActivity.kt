/*
 * Lets a user invite contacts into a call and hosts the meeting screen that the meeting
 * notification opens. MeetingActivity reads the room id and name from its intent, falling back to
 * the room Meetings is already running, and passes MeetingScreen a stored room key plus two
 * callbacks. One callback asks for screen-capture consent, and a grant starts the share in
 * Meetings. The other leaves the meeting. InviteDialog keeps the picked contact ids in Compose
 * state and sends them in one room.invite message.
 */
package net.evtenia.call

import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.evtenia.call.ui.AlphaCallTheme
import net.evtenia.call.ui.Avatar
import net.evtenia.call.ui.MeetingScreen
import net.evtenia.call.ui.Brand
import org.json.JSONArray
import org.json.JSONObject

/** Picker for inviting contacts. Sends room.invite with the picked ids, then calls onDone. */
@Composable fun InviteDialog(people: List<Person>, onDone: () -> Unit) {
    // Remembered across recompositions, and a snapshot list, so changing it redraws each checkbox
    // and the invite button's label and enabled state.
    val selected = remember { mutableStateListOf<Long>() }
    // Tapping outside the dialog calls onDone without sending anything, the same as Cancel.
    AlertDialog(onDismissRequest = onDone, containerColor = Color.White,
        title = { Text("Invite to call") },
        text = {
            if (people.isEmpty()) Text("Loading your contacts…", color = Brand.muted)
            else LazyColumn(Modifier.heightIn(max = 360.dp)) {
                // Keying rows by id keeps each row's identity when the contact list changes.
                items(people, key = { it.id }) { p ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(p.display, p.avatar, size = 36.dp, presence = p.presence)
                        Spacer(Modifier.width(10.dp))
                        Text(p.display, Modifier.weight(1f))
                        // A box shows as checked only while its id is in the list, so an id is
                        // added only when unchecked; picking ids 5 then 9 gives "Invite 2" and
                        // users [5,9].
                        Checkbox(checked = p.id in selected,
                            onCheckedChange = { if (it) selected.add(p.id) else selected.remove(p.id) })
                    }
                }
            }
        },
        confirmButton = {
            TextButton(enabled = selected.isNotEmpty(), onClick = {
                if (selected.isNotEmpty()) Signal.send(
                    JSONObject().put("t", "room.invite").put("users", JSONArray(selected.toList()))
                )
                onDone()
            }) { Text(if (selected.size > 0) "Invite ${selected.size}" else "Invite ", color = Brand.indigo) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } })
}

/** The meeting window that the meeting notification opens. */
class MeetingActivity : ComponentActivity() {
    // The screen-capture consent; a grant starts the share.
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        if (r.resultCode == RESULT_OK) r.data?.let { Meetings.startShare(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The rooms, links and invitations name a room (MainActivity.joinRoom); the notification returns to the one that runs.
        val room = intent.getStringExtra("room") ?: Meetings.ui.value.roomId
        // The name falls back separately from the room, so a room extra without a name extra still
        // shows the running room's name.
        val name = intent.getStringExtra("name") ?: Meetings.ui.value.roomName
        setContent {
            AlphaCallTheme {
                // Missing e2ee or password extras default to false, and an empty stored room key
                // is passed as null.
                MeetingScreen(room, name, intent.getBooleanExtra("e2ee", false), intent.getBooleanExtra("password", false),
                    Api.prefs.roomKey(room).ifEmpty { null },
                    { consent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent()) }) {
                    // Meetings is dismissed before the activity finishes, so leaving ends the
                    // meeting as well as closing the window.
                    Meetings.dismiss(); finish()
                }
            }
        }
    }
}
