/*
 * Keeps one authenticated WebSocket to the configured server and publishes what arrives on it.
 * start and kick open the socket through connect, whose listener sends an auth message once it
 * opens; a hello reply sets the state to Online, stores hello and rtc, and starts a ping loop.
 * Each parsed message goes to events, and when the current socket closes or fails, dropped emits
 * socket.closed and schedules a retry while want is set. start, stop, connect, dropped and kick
 * hold the Signal lock while they change ws and the jobs.
 */
package net.evtenia.call

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// App-lifetime signalling: wss://server/ws. One socket for the whole app.
// OkHttp pings the socket every 20s; the app also sends its own ping and
// reconnects itself with backoff after the socket drops.
object Signal {
    enum class State { Offline, Connecting, Online }

    val state = MutableStateFlow(State.Offline)
    @Volatile var hello: JSONObject? = null   // last server hello (rtc block, etc)
    @Volatile var rtc: JSONObject? = null     // rtc block from the last hello
    /**
     * Messages are offered with tryEmit: with no collectors they are lost, and when 512 buffered
     * slots are full behind a slow collector the message is dropped rather than blocking the
     * socket thread.
     */
    val events = MutableSharedFlow<JSONObject>(
        replay = 0, extraBufferCapacity = 512
    )
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var ws: WebSocket? = null
    /**
     * True while a caller wants the socket kept up; dropped, the retry job and kick check it
     * before reconnecting.
     */
    private var want = false
    private var hidden = false
    private var attempt = 0
    private var retry: Job? = null
    private var pinger: Job? = null
    /**
     * A read timeout of 0 disables it, so a quiet but open socket is not closed for lack of data.
     */
    private val wsClient = Api.http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    @Synchronized
    fun start() {
        want = true
        // With a socket present or no token this returns early, but want stays true, so a later
        // kick can still connect.
        if (ws != null || Api.prefs.token.isEmpty()) return
        retry?.cancel()
        connect()
    }

    @Synchronized
    fun stop() {
        want = false
        retry?.cancel()
        pinger?.cancel()
        ws?.close(1000, "bye")
        ws = null
        state.value = State.Offline
    }

    fun send(j: JSONObject): Boolean = ws?.send(j.toString()) ?: false

    fun visibility(h: Boolean) {
        hidden = h
        send(JSONObject().put("t", "visibility").put("hidden", h))
    }

    @Synchronized
    private fun connect() {
        state.value = State.Connecting
        val url = "wss://${Api.prefs.server}/ws"
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", Api.userAgent)
            .header("Sec-WebSocket-Protocol", "alphacall")
            .build()
        ws = wsClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(
                    JSONObject().put("t", "auth").put("token", Api.prefs.token).toString()
                )
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Messages from a socket that has since been replaced or dropped are ignored.
                if (webSocket !== ws) return
                // Text that is not a JSON object is skipped and not emitted.
                val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
                if (msg.optString("t") == "hello") {
                    // The backoff resets only on hello, so a socket that opens but never gets a
                    // hello keeps lengthening the delay.
                    attempt = 0
                    hello = msg
                    rtc = msg.optJSONObject("rtc")
                    state.value = State.Online
                    // Re-send the hidden state set before the hello.
                    if (hidden) visibility(true)
                    pinger?.cancel()
                    pinger = scope.launch {
                        while (isActive) {
                            delay(25_000)
                            send(JSONObject().put("t", "ping"))
                        }
                    }
                }
                events.tryEmit(msg)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so OkHttp completes the close handshake and onClosed
                // follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                dropped(webSocket, code)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure with no HTTP response is reported with code 0.
                dropped(webSocket, response?.code ?: 0)
            }
        })
    }

    @Synchronized
    private fun dropped(w: WebSocket, code: Int) {
        if (w !== ws) return
        ws = null
        pinger?.cancel()
        state.value = State.Offline
        events.tryEmit(JSONObject().put("t", "socket.closed").put("code", code))

        // 4001: the session is no longer valid, so sign out instead of retrying.
        if (code == 4001) {
            Api.signedOut.tryEmit(Unit)
            return
        }
        if (!want) return
        // Delays step through 1, 2, 4, 8, 15 and 30 seconds; from attempt 5 on the index stays at
        // 5, so attempt 7, for example, waits 30 s.
        val delayMs = listOf(1, 2, 4, 8, 15, 30)[attempt.coerceAtMost(5)] * 1000L
        attempt++
        retry?.cancel()
        retry = scope.launch {
            delay(delayMs)
            synchronized(this@Signal) {
                // Rechecked under the lock because stop or kick may have run during the delay.
                if (want && ws == null) connect()
            }
        }
    }

    // Reconnects right away, skipping any pending backoff.
    fun kick() {
        synchronized(this) {
            if (want && ws == null) {
                retry?.cancel()
                attempt = 0
                connect()
            }
        }
    }
}
