/*
 * Builds, posts and cancels the app's call, meeting, message and missed-call notifications.
 * channels() must run first on Android 8+, because each card is posted to one of the channel ids
 * it creates. Incoming calls use one fixed id so stopRinging() can cancel them, and the ongoing
 * call and meeting cards share a second id. Chat messages are buffered per user in a locked map,
 * and show() rebuilds the whole conversation card from that buffer each time it posts. Every post
 * first checks can() for the notification permission.
 */
package net.evtenia.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** Builds and posts the app's notifications. Calls use CallStyle and a full-screen intent so the call screen
 *  takes over the phone when it rings. */
object Notifications {
    /**
     * Fixed id for the ringing card, so a new ring replaces the previous one and stopRinging()
     * needs no per-call id.
     */
    private const val RING_ID = 1001
    /**
     * Shared by the ongoing-call and meeting cards, and exposed through ongoingId() so other code
     * can post under the same id.
     */
    private const val ONGOING_ID = 1002

    fun channels(ctx: Context) {
        // NotificationChannel exists only from API 26, and older versions post without channels.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val ring = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        nm?.createNotificationChannels(listOf(
            NotificationChannel("calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Rings for incoming voice and video calls"
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ring)
                // The Android vibration format is a start delay followed by alternating on and off
                // spans in milliseconds: no delay, 900 on, 700 off, 900 on, 700 off.
                enableVibration(true); vibrationPattern = longArrayOf(0, 900, 700, 900, 700)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
            NotificationChannel("ongoing", "Ongoing call", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shown while you are in a call"; setShowBadge(false)
            },
            NotificationChannel("missed", "Missed calls", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH).apply { enableVibration(true) },

            // Message-channel variants: a channel's sound and vibration can't be changed after creation,
            // so each sound/vibration combination gets its own channel and msgChannel() picks the matching
            // one at post time.
            NotificationChannel("msg_quiet", "Messages (silent)", NotificationManager.IMPORTANCE_HIGH).apply {
                // Explicitly clearing sound and vibration makes the channel silent, unlike the
                // plain "messages" channel, which keeps the default notification sound.
                setSound(null, null); enableVibration(false) },
            NotificationChannel("msg_vibrate", "Messages (vibrate only)", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null); enableVibration(true) },
            NotificationChannel("msg_sound", "Messages (sound only)", NotificationManager.IMPORTANCE_HIGH).apply {
                // No setSound call here, so the channel keeps the system default notification
                // sound.
                enableVibration(false) }
        ))
    }

    /**
     * FLAG_UPDATE_CURRENT makes a later intent with the same request code and target replace the
     * extras of the earlier one, so each distinct purpose uses its own code (3, 4, 5, 7, 8, or a
     * notification id).
     */
    private fun pi(ctx: Context, code: Int, i: Intent) = PendingIntent.getActivity(ctx, code, i,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * media selects the video or voice wording and CallStyle's video flag, and it is passed to the
     * call screen as the "answer" extra when the user taps Answer.
     */
    fun ring(ctx: Context, callId: String, media: String, name: String) {
        val open = Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("callId", callId)
        val answer = Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("callId", callId).putExtra("answer", media)
        // Decline goes to a broadcast receiver rather than an activity, so rejecting the call does
        // not open any screen.
        val decline = PendingIntent.getBroadcast(ctx, 2,
            Intent(ctx, CallActionReceiver::class.java).setAction("decline").putExtra("callId", callId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val person = Person.Builder().setName(name).setImportant(true).build()
        val n = NotificationCompat.Builder(ctx, "calls")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name)
            .setContentText(if (media == "video") "Incoming video call" else "Incoming voice call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true).setAutoCancel(false)
            .setTimeoutAfter(70_000) // stops ringing itself if no one answers
            .setColor(0xFF4F46E5.toInt())
            .setContentIntent(pi(ctx, 3, open))
            .setFullScreenIntent(pi(ctx, 4, open), true)   // shows the call screen over the lock screen
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, pi(ctx, 5, answer))
                .setIsVideo(media == "video"))
            .build()
        // FLAG_INSISTENT has no builder setter. It makes the ringtone repeat until the card is
        // cancelled or the 70-second timeout removes it.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        // Without the runtime permission the card is built but never posted, so nothing rings.
        if (can(ctx)) NotificationManagerCompat.from(ctx).notify(RING_ID, n)
    }

    fun stopRinging(ctx: Context, callId: String) {
        // Cancels by the fixed ring id, which removes whichever incoming call is currently
        // showing.
        NotificationManagerCompat.from(ctx).cancel(RING_ID)
    }

    /**
     * Only builds the card and returns it. The caller decides how and under which id to post it.
     */
    fun ongoing(ctx: Context, name: String, video: Boolean): Notification {
        val hangup = PendingIntent.getBroadcast(ctx, 6,
            Intent(ctx, CallActionReceiver::class.java).setAction("hangup"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A blank name would give an empty title, so a fixed app title is used instead, matching
        // the content title below.
        val person = Person.Builder().setName(name.ifBlank { "AlphaCall" }).build()
        return NotificationCompat.Builder(ctx, "ongoing")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(name.ifBlank { "AlphaCall" })
            .setContentText(if (video) "Video call · tap to return" else "Voice call · tap to return")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true).setColor(0xFF4F46E5.toInt())
            .setContentIntent(pi(ctx, 7, Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)))
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangup).setIsVideo(video))
            .setUsesChronometer(true)
            .build()
    }

    /** Ongoing notification for an in-progress meeting, with the live count and mute / leave actions. */
    fun meeting(ctx: Context): Notification {
        val s = Meetings.ui.value
        // The extra 1 counts the local user, so three other people show as "4 in the meeting".
        val count = s.people.size + 1
        return NotificationCompat.Builder(ctx, "ongoing")
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF4F46E5.toInt())
            .setContentTitle(s.roomName.ifBlank { "Meeting" })
            .setContentText(buildString {
                if (s.sharing) append("Presenting · ")
                append("$count in the meeting")
                if (!s.micOn) append(" · you're muted")
                append(" · tap to return")
            })
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true).setOnlyAlertOnce(true).setUsesChronometer(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi(ctx, 8, Intent(ctx, MeetingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)))
            .addAction(R.drawable.ic_notification, if (s.micOn) "Mute" else "Unmute", meetingAction(ctx, "meet_mic", 9))
            .addAction(R.drawable.ic_notification, "Leave", meetingAction(ctx, "meet_leave", 10))
            .build()
    }

    private fun meetingAction(ctx: Context, action: String, code: Int) = PendingIntent.getBroadcast(ctx, code,
        Intent(ctx, CallActionReceiver::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Re-post the meeting card after its state changed, while a meeting is running. Failures are ignored. */
    fun refreshMeeting(ctx: Context) {
        // Skips posting when no meeting is running, so a late state change cannot bring back a
        // card after leaving.
        if (!Meetings.busy || !can(ctx)) return
        // Posting under ONGOING_ID replaces the existing card in place, and setOnlyAlertOnce in
        // meeting() keeps these updates from alerting again.
        runCatching { NotificationManagerCompat.from(ctx).notify(ONGOING_ID, meeting(ctx)) }
    }

    /**
     * Uid of the chat currently on screen. message() posts nothing for that sender, and the value
     * 0 never matches a sender because message() already drops uid 0.
     */
    @Volatile var openChat: Long = 0

    /** Simple text notification that opens the main screen. */
    fun simple(ctx: Context, channel: String, id: Int, title: String, body: String, open: String?) {
        // The nullable "open" extra is handed to the main screen, and CLEAR_TOP reuses an existing
        // instance of it rather than stacking a new one.
        val intent = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open", open)
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
            .setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setColor(0xFF4F46E5.toInt())
            .setContentIntent(pi(ctx, id, intent)).build()
        // id serves as both the notification id and the PendingIntent request code, so reusing an
        // id replaces both the card and its tap target.
        if (can(ctx)) NotificationManagerCompat.from(ctx).notify(id, n)
    }

    /** Buffered lines per user, so the shade shows a mini-conversation rather than just the latest message.
     *  Third field = from-me vs from-them. */
    private val lines = HashMap<Long, MutableList<Triple<String, Long, Boolean>>>()

    /** Pick the message channel that matches the user's global sound+vibration prefs (see channels() for why). */
    private fun msgChannel(): String {
        // Both on gives "messages", sound only gives "msg_sound", vibrate only gives
        // "msg_vibrate", and neither gives "msg_quiet".
        val s = Api.prefs
        return if (s.nSound && s.nVibrate) "messages"
        else if (s.nSound) "msg_sound" else if (s.nVibrate) "msg_vibrate" else "msg_quiet"
    }

    /** Stable id per chat, so every message from one person REPLACES the previous card instead of stacking
     *  a new banner each time. */
    fun msgId(uid: Long) = "msg-$uid".hashCode()

    /** A message arrived. Buffer the line (the last 8 are kept), then post the card.
     *  @param avatar passed on to the chat screen the card opens. */
    fun message(ctx: Context, uid: Long, name: String, body: String, msgId: Long, avatar: String?) {
        if (!Api.prefs.nMessages || uid == 0L || uid == openChat) return   // muted, unattributed, or already open
        // With previews off, the placeholder text is what gets stored in the buffer, so the shade
        // never holds the real body.
        val text = if (Api.prefs.nPreview) body else "New message"
        synchronized(lines) {
            val list = lines.getOrPut(uid) { mutableListOf() }
            list.add(Triple(text, System.currentTimeMillis(), false))
            // Drops the oldest lines first, so a ninth message removes the first.
            while (list.size > 8) list.removeAt(0)
        }
        show(ctx, uid, name, msgId, avatar)   // not silent: alerts according to the chosen channel
    }

    /** A reply was sent: append the line as ours and re-post the card. */
    fun replied(ctx: Context, uid: Long, name: String, body: String) {
        // Added without the preview check, because the text is the user's own reply.
        synchronized(lines) { lines.getOrPut(uid) { mutableListOf() }.add(Triple(body, System.currentTimeMillis(), true)) }
        // setOnlyAlertOnce(true) lets the replaced card update without sounding again. Passing
        // msgId 0 is what the re-posted actions then carry as "upto".
        show(ctx, uid, name, 0, null, silent = true)          // no chime
    }

    fun clear(ctx: Context, uid: Long) {
        // Removing the buffer makes the next message start a fresh conversation instead of showing
        // the cleared lines again.
        synchronized(lines) { lines.remove(uid) }
        NotificationManagerCompat.from(ctx).cancel(msgId(uid))
    }

    private fun show(ctx: Context, uid: Long, from: String, msgId: Long, avatarId: String?, silent: Boolean = false) {
        // Checked before touching the buffer, so lines stay buffered and reappear on a later post
        // once permission is granted.
        if (!can(ctx)) return
        val person = Person.Builder().setName(from).setKey("u$uid").build()
        val me = Person.Builder().setName("You").build()

        val style = NotificationCompat.MessagingStyle(me)
        // A null sender tells MessagingStyle the line came from the style's own user ("You"), so
        // replies appear as outgoing.
        synchronized(lines) { lines[uid]?.forEach { (body, at, mine) -> style.addMessage(body, at, if (mine) null else person) } }

        val open = Intent(ctx, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("uid", uid).putExtra("name", from).putExtra("avatar", avatarId)
        // The label uses only the first word of the name, for example "Reply to Ana" for "Ana
        // Lee".
        val reply = RemoteInput.Builder("reply").setLabel("Reply to ${from.substringBefore(' ')}").build()
        val replyAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Reply",
                messageAction(ctx, uid, from, msgId, "reply", 1))
            .addRemoteInput(reply).setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
            .setShowsUserInterface(false).build()
        val readAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Mark as read",
                messageAction(ctx, uid, from, msgId, "read", 2))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ).setShowsUserInterface(false).build()
        val muteAction = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Mute 8 h",
                messageAction(ctx, uid, from, msgId, "mute", 3))
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MUTE).setShowsUserInterface(false).build()

        // The channel is chosen at each post, so changing the sound or vibration prefs affects the
        // next message card.
        val n = NotificationCompat.Builder(ctx, msgChannel())
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF4F46E5.toInt())
            .setStyle(style).setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true).setOnlyAlertOnce(silent)
            .setContentIntent(PendingIntent.getActivity(ctx, msgId(uid), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            // Swiping the card away is reported as a dismissal.
            .setDeleteIntent(messageAction(ctx, uid, from, msgId, "dismiss", 4))
            .addAction(replyAction).addAction(readAction).addAction(muteAction)
            .build()
        // Same id per user, so this replaces that user's earlier card and never stacks.
        NotificationManagerCompat.from(ctx).notify(msgId(uid), n)
    }

    /** A PendingIntent aimed at [MessageActionReceiver]. It is MUTABLE because Reply has to attach the
     *  typed text to it. */
    private fun messageAction(ctx: Context, uid: Long, from: String, msgId: Long, action: String, slot: Int) =
        PendingIntent.getBroadcast(ctx, msgId(uid) + slot,
            Intent(ctx, MessageActionReceiver::class.java).setAction(action)
                .putExtra("uid", uid).putExtra("name", from).putExtra("upto", msgId),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** A missed call. Tap opens the call log; the actions call back or open the chat directly. */
    fun missed(ctx: Context, callId: String, p: JSONObject) {
        if (!can(ctx)) return
        val from = p.optJSONObject("from") ?: JSONObject()
        // optLong gives 0 when "id" is absent, which the uid > 0 check below treats as an unknown
        // caller.
        val uid = from.optLong("id")
        // Falls back to the payload title, then to "Missed call", when the sender has no display
        // name.
        val name = from.optString("display", p.optString("title", "Missed call"))
        // Hashing with the call id gives each missed call its own card, and id + 1 and id + 2 give
        // its actions separate request codes.
        val id = "missed-$callId".hashCode()

        val n = NotificationCompat.Builder(ctx, "missed")
            .setSmallIcon(R.drawable.ic_notification).setColor(0xFF4F46E5.toInt())
            .setContentTitle(p.optString("title", "Missed call")).setContentText(p.optString("body"))
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL).setAutoCancel(true)
            .setContentIntent(pi(ctx, id, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("open", "calls")))
        // Call back and Message are added only when a real sender id exists, since both need a uid
        // to target.
        if (uid > 0) {
            val call = Intent(ctx, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("dial", uid).putExtra("name", name).putExtra("username", from.optString("username"))
                .putExtra("media", p.optString("media", "audio"))
            n.addAction(R.drawable.ic_notification, "Call back", pi(ctx, id + 1, call))
            val msg = Intent(ctx, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("uid", uid).putExtra("name", name)
            n.addAction(R.drawable.ic_notification, "Message", pi(ctx, id + 2, msg))
        }
        NotificationManagerCompat.from(ctx).notify(id, n.build())
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions always return
     * true.
     */
    fun can(ctx: Context) = android.os.Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    fun ongoingId() = ONGOING_ID
}
