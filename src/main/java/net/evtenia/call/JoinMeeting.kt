/*
 * Joins a room. It first stops the preview, refuses while another call is busy, and leaves any
 * other room. A missing or bad key under e2ee stops at the Key phase. Otherwise it shows Joining,
 * waits up to 12 s for signalling to come Online, and sends room.join. After another 20 s it ends
 * the attempt if it is still joining.
 */
package net.evtenia.call

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Join a room with the camera/mic the lobby staged. The local preview is
 * stopped first. */
suspend fun Meetings.joinMeeting(
    roomId: String, pass: String?, key: String?, e2ee: Boolean,
    name: String, camera: Boolean, mic: Boolean, front: Boolean,
) {
    stopPreviewNow()
    if (Calls.busy) { set(JoinBusyUi); return }
    // Already in a different room: leave it first.
    if (busy && this.ui.value.roomId != roomId) leaveNow(send = true)
    password = pass
    // Only a key that decodes to exactly 32 bytes counts; anything else becomes null.
    val keyBytes = key?.let { b64u(it) }?.takeIf { it.size == 32 }
    if (e2ee && keyBytes == null) {
        this.ui.value = Meetings.Ui(
            Meetings.Phase.Key, roomId, name, if (key.isNullOrBlank()) "" else "That key is not valid.",
            camOn = camera, e2ee = true,
        )
        return
    }
    meetKey = keyBytes
    this.ui.value = Meetings.Ui(
        Meetings.Phase.Joining, roomId, name, "Joining…",
        micOn = mic && !Api.prefs.mPtt, camOn = camera, frontCam = front,
        ptt = Api.prefs.mPtt, e2ee = keyBytes != null,
        safety = if (keyBytes != null && key != null) safetyCode(roomId, key) else "",
    )
    Signal.start()
    Signal.kick()
    if (withTimeoutOrNull(12_000) { Signal.state.first { it == Signal.State.Online } } == null) {
        set(JoinOfflineUi); return
    }
    Signal.send(JSONObject().put("t", "room.join").put("room", roomId).put("password", pass ?: ""))
    // Still joining this room after twenty seconds: give up.
    delay(20_000)
    val u = this.ui.value
    // Both checks matter: if a reply arrived or the user switched rooms during the delay, that
    // state must not be torn down.
    if (u.phase == Meetings.Phase.Joining && u.roomId == roomId) {
        leaveNow(send = true)
        set(JoinNoAnswerUi)
    }
}
