package net.evtenia.call

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import org.json.JSONObject

// Data-only messages carry a JSON payload under "p"; we parse it and show a
// local notification ourselves (Notifications).
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // FCM rotated the token — re-register.
        AlphaCallApp.scope.launch { Push.register(applicationContext, force = true) }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // A message without "p", or with JSON that will not parse, is dropped silently.
        val raw = msg.data["p"] ?: return
        val j = try { JSONObject(raw) } catch (t: Throwable) { return }
        if (Api.prefs.token.isEmpty()) return    // logged out: ignore
        val callId = j.optString("callId")
        when (j.optString("type")) {
            // Call is over for this device: tell Calls; a missed call also gets a notification.
            "taken", "missed" -> {
                Calls.pushGone(callId)
                if (j.optString("type") == "missed") Notifications.missed(this, callId, j)
            }
            "call" -> {
                val from = j.optJSONObject("from") ?: JSONObject()
                // Any value other than "audio", including a missing one, rings as video.
                val media = if (j.optString("media") == "audio") "audio" else "video"
                val name = from.optString("display", "Someone")
                // A JSON null can come through optString as the text "null", so it is treated like
                // a blank avatar.
                val avatar = from.optString("avatar").let { if (it.isBlank() || it == "null") null else it }
                Calls.ringFromPush(callId, media, name, avatar)
            }
            "msg" -> {
                // Chat message notification.
                Notifications.message(
                    this,
                    j.optLong("from"),
                    j.optString("title", "New message"),
                    j.optString("body"),
                    j.optLong("id"),
                    j.optString("avatar").let { if (it.isBlank() || it == "null") null else it }
                )
            }
            "test" -> Notifications.simple(this, "messages",
                7, j.optString("title", "AlphaCall"), j.optString("body", "Notifications work."), null)
            else -> j.optString("title").takeIf { it.isNotBlank() }?.let {
                // Unknown types are shown only if they carry a title; the same tag always gives
                // the same id, and a missing tag makes them all share the id of "n".
                Notifications.simple(this, "messages", j.optString("tag", "n").hashCode(), it, j.optString("body"), null)
            }
        }
    }
}
