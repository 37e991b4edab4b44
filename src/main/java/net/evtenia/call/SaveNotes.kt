package net.evtenia.call

import kotlinx.coroutines.delay
import org.json.JSONObject

// send the meeting notes sealed, after a short delay
internal suspend fun saveNotes(json: String) {
    // If the coroutine is cancelled during this wait, nothing is sent.
    delay(700)
    val pkt = JSONObject().put("t", "room.notes").put("notes", Meetings.sealed(json))
    Signal.send(pkt)
}
