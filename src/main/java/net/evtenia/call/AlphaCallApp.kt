/*
 * Sets up the app's shared singletons once per process, then attaches two long-lived reactions to
 * a main-thread coroutine scope. Chat events from Signal become local message notifications.
 * Process foreground and background changes start the signalling connection or wind it down.
 * Api.prefs is assigned first because the collector and the lifecycle callbacks below read it.
 */
package net.evtenia.call

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class AlphaCallApp : Application() {
    companion object {
        @Volatile var foreground = false
        /**
         * SupervisorJob stops one failing coroutine from cancelling the others, and Main.immediate
         * runs a launch at once when the caller is already on the main thread.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    }

    override fun onCreate() {
        super.onCreate()
        Api.prefs = Prefs(this)
        Notifications.channels(this)
        Calls.init(this)
        Meetings.init(this)
        Captions.init(this)
        Effects.init(this)

        // In-app notification for chat messages from other users.
        scope.launch {
            Signal.events.collect { ev ->
                if (ev.optString("t") != "chat.msg" || !Api.prefs.nInApp || ev.has("ack")) return@collect
                val m = ev.optJSONObject("msg") ?: return@collect
                // A missing or malformed cached user gives 0, so the self check below then filters
                // only peer id 0.
                val me = runCatching { JSONObject(Api.prefs.meJson).optLong("id") }.getOrDefault(0L)
                // Drops messages that have no sender id, and echoes of the user's own messages.
                val peerId = m.optLong("from"); if (peerId == 0L || peerId == me) return@collect
                val sender = ev.optJSONObject("sender")
                // The fallback applies only when the sender object is absent; a sender without
                // display gives an empty name.
                val name = sender?.optString("display") ?: "New message"
                val preview = if (m.optString("kind") == "image") "📷 Photo" else m.optString("body")
                Notifications.message(this@AlphaCallApp, peerId, name, preview, m.optLong("id"), null)
            }
        }

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            private var stopJob: Job? = null

            override fun onStart(owner: LifecycleOwner) {
                foreground = true
                // Signalling starts only when a token is stored.
                if (Api.prefs.token.isNotEmpty()) {
                    Signal.start(); Signal.visibility(false); Signal.kick()
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                foreground = false
                Signal.visibility(true)
                // Keep the socket a moment (a call may start), then stop it if still in background;
                // the window starts again at each stop.
                stopJob?.cancel()
                stopJob = scope.launch {
                    // Going back to the foreground within this window keeps the socket, because
                    // foreground is checked again afterwards; Calls.busy keeps the socket open
                    // through a call.
                    delay(20_000)
                    if (!foreground && !Calls.busy) Signal.stop()
                }
            }
        })
    }
}
