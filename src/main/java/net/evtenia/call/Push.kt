package net.evtenia.call

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

// FCM registration: the token goes to the server, which sends data-only pushes
// handled by PushService.
object Push {
    // FCM needs a Firebase config. Absent → initializeApp returns null → we do
    // no-op (the rest of the app keeps working).
    fun available(ctx: Context): Boolean = try {
        FirebaseApp.getApps(ctx).isNotEmpty() ||
            FirebaseApp.initializeApp(ctx) != null
    } catch (t: Throwable) { false }

    // Sends the token unless this server/session/token stamp was already sent.
    // force=true on token refresh.
    suspend fun register(ctx: Context, force: Boolean = false) {
        if (Api.prefs.token.isEmpty() || !available(ctx)) return
        val t = try { FirebaseMessaging.getInstance().token.await() } catch (t: Throwable) { null }
            ?: return
        // Only the first 12 characters of the session token go into the stamp, so a change of
        // server, session or FCM token makes the stamp differ and the token is sent again.
        val stamp = "${Api.prefs.server}|${Api.prefs.token.take(12)}|$t"
        if (!force && Api.prefs.pushSent == stamp) return
        // pushSent is written only after registerPush returns, so a failed send is retried on the
        // next call.
        try { Api.registerPush(t); Api.prefs.pushSent = stamp } catch (t: Throwable) {}
    }

    suspend fun unregister(ctx: Context) {
        if (!available(ctx)) return
        val t = try { FirebaseMessaging.getInstance().token.await() } catch (t: Throwable) { null } ?: return
        try { Api.unregisterPush(t) } catch (t: Throwable) {}
        // Cleared even when unregisterPush failed, so the next register always sends.
        Api.prefs.pushSent = ""
    }
}
