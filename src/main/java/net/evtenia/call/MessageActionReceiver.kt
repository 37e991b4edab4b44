/*
 * Handles notification actions using the uid, name and upto extras, and ignores the broadcast when
 * uid is 0 or no token is stored. goAsync keeps the broadcast pending while the network calls run
 * on the IO dispatcher in the app scope, and finish runs in `finally` on every path.
 */
package net.evtenia.call

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Notification actions — reply inline, mark read, mute, dismiss — without opening the app. */
class MessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        val uid = i.getLongExtra("uid", 0L)
        val name = i.getStringExtra("name").orEmpty()
        val upto = i.getLongExtra("upto", 0L)
        if (uid == 0L || Api.prefs.token.isEmpty()) return
        val p = goAsync()
        AlphaCallApp.scope.launch(Dispatchers.IO) {
            try {
                when (i.action) {
                    "read" -> {
                        // Without an upto id, a fixed large id is sent instead.
                        runCatching { Api.markRead(uid, if (upto > 0) upto else 2_000_000_000L) }
                        Notifications.clear(ctx, uid)
                    }
                    "mute" -> { runCatching { Api.mute(uid, 8) }; Notifications.clear(ctx, uid) }
                    "reply" -> {
                        val text = RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")?.toString()?.trim().orEmpty()
                        if (text.isNotEmpty()) {
                            // A failed send or mark-read shows the reply marked "Not sent" in the
                            // notification instead.
                            val res = runCatching { Api.sendMessage(uid, text); if (upto > 0) Api.markRead(uid, upto) }
                            if (res.isSuccess) Notifications.replied(ctx, uid, name, text)
                            else Notifications.replied(ctx, uid, name, "⚠ Not sent: $text")
                        }
                    }
                    "dismiss" -> Notifications.clear(ctx, uid)
                }
            } finally { p.finish() }
        }
    }
}
