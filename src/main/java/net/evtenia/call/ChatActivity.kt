/*
 * Hosts one chat: start packs the peer's profile into intent extras, and onCreate rebuilds it and
 * builds the screen content from it. While resumed, the activity publishes its uid in
 * Notifications.openChat.
 */
package net.evtenia.call

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class ChatActivity : ComponentActivity() {
    /**
     * Stays 0 until onCreate accepts a nonzero uid, so onResume skips clearing until then.
     */
    private var uidOpen = 0L

    override fun onResume() { super.onResume(); Notifications.openChat = uidOpen; if (uidOpen != 0L) Notifications.clear(this, uidOpen) }
    /**
     * Resetting only on a match leaves a value set by another chat untouched.
     */
    override fun onPause() { super.onPause(); if (Notifications.openChat == uidOpen) Notifications.openChat = 0L }
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(0, 0))
        super.onCreate(savedInstanceState)
        val uid = intent.getLongExtra("uid", 0)
        // A missing or zero uid ends the activity before any content is set.
        if (uid == 0L) { finish(); return }
        val person = Person(uid, intent.getStringExtra("username") ?: "", intent.getStringExtra("name") ?: "", intent.getStringExtra("avatar"), "", null, intent.getStringExtra("presence") ?: "offline")
        Signal.start()
        uidOpen = uid; Notifications.clear(this, uid)   // opening a chat clears its notifications
        setContent { ChatActivityContent(uid, person, this).Content() }
    }

    companion object {
        fun start(ctx: Context, p: Person) = ctx.startActivity(
            Intent(ctx, ChatActivity::class.java).putExtra("uid", p.id)
                .putExtra("name", p.display).putExtra("username", p.username)
                .putExtra("avatar", p.avatar).putExtra("presence", p.presence))
    }
}
