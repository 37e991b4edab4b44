/*
 * Runs one Janus session over a single WebSocket: `open` connects, creates the session and starts
 * the keepalive, after which `attach`, `message` and `trickle` can use that session id. Each
 * request parks its coroutine in `pending` until `dispatch`, called from the socket listener,
 * finds the reply by transaction. A socket failure fails every waiting request. `close` stops the
 * keepalive, destroys the session and drops the socket.
 */
package net.evtenia.call

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Client for the Janus gateway WebSocket API.
 *
 * Requests are matched to their replies by transaction id; messages without a
 * pending transaction are passed to [onEvent]. A keepalive is sent every 25 seconds
 * once a session has been created.
 */
class Janus(
    private val url: String,
    private val token: String,
    private val onEvent: (JSONObject) -> Unit
) {
    private var ws: WebSocket? = null
    var session = 0L
    /**
     * The Boolean marks an async request. The map is read on the socket listener's thread and
     * written by callers.
     */
    private val pending = ConcurrentHashMap<String, Pair<Boolean, CancellableContinuation<JSONObject>>>()
    private var seq = 0
    /**
     * A read timeout of 0 disables it, so an idle socket between keepalives is not dropped.
     */
    private val client = Api.http.newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var keepalive: Job? = null

    suspend fun open() {
        // Suspends until the socket either opens or fails.
        suspendCancellableCoroutine<Unit> { k ->
            val req = Request.Builder().url(url)
                .header("Sec-WebSocket-Protocol", "janus-protocol")
                .header("User-Agent", Api.userAgent).build()
            ws = client.newWebSocket(req, object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // The `isActive` check lets this continuation be resumed only once, even if
                    // `onFailure` follows `onOpen`.
                    if (k.isActive) k.resume(Unit)
                }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Text that is not valid JSON is dropped.
                    runCatching { JSONObject(text) }.getOrNull()?.let { dispatch(it) }
                }
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (k.isActive) k.resumeWithException(t)
                    // Every request still waiting fails, then the map is emptied so that later
                    // replies go to `onEvent`.
                    pending.values.forEach { (_, c) -> if (c.isActive) c.resumeWithException(IllegalStateException("SFU connection lost")) }
                    pending.clear()
                }
            })
        }
        // `session` is still 0 here, so `req` adds no `session_id`.
        val created = req(JSONObject().put("janus", "create"), false)
        // A reply without a `data` object throws.
        session = created.optJSONObject("data")?.optLong("id")
            ?: throw IllegalStateException("no SFU session")
        // The first keepalive goes out 25 seconds after the session is created.
        keepalive = scope.launch { while (isActive) { delay(25_000); send(JSONObject().put("janus", "keepalive").put("session_id", session).put("transaction", "k${++seq}")) } }
    }

    /**
     * Returns the plugin handle id that `message` and `trickle` take.
     */
    suspend fun attach(): Long {
        val a = req(JSONObject().put("janus", "attach").put("plugin", "janus.plugin.videoroom"), false)
        return a.optJSONObject("data")?.optLong("id") ?: throw IllegalStateException("attach failed")
    }

    suspend fun message(handle: Long, body: JSONObject, jsep: JSONObject? = null): JSONObject {
        val msg = JSONObject().put("janus", "message").put("handle_id", handle).put("body", body)
        if (jsep != null) msg.put("jsep", jsep)
        // Sent as async, so the call waits past the ack for the plugin's reply with the same
        // transaction.
        return req(msg, true)
    }

    fun trickle(handle: Long, cand: JSONObject) {
        // Nothing is sent until both a session and a handle exist.
        if (handle == 0L || session == 0L) return
        send(JSONObject().put("janus", "trickle").put("session_id", session)
            .put("handle_id", handle).put("candidate", cand).put("transaction", "t${++seq}"))
    }

    fun close() {
        keepalive?.cancel()
        // No reply is awaited, because `send` bypasses `pending`.
        if (session != 0L) send(JSONObject().put("janus", "destroy").put("session_id", session).put("transaction", "d"))
        runCatching { ws?.close(1000, "bye") }
        ws = null
    }

    private fun send(m: JSONObject) { m.put("token", token); ws?.send(m.toString()) }

    // For async requests an "ack" is skipped and the later reply with the same transaction completes the call.
    private suspend fun req(m: JSONObject, async: Boolean): JSONObject =
        withTimeout(20_000) {
            suspendCancellableCoroutine { k ->
                val tid = "x${++seq}-${System.nanoTime()}"
                // Registered before sending, so that a fast reply already finds its entry.
                pending[tid] = async to k
                m.put("transaction", tid)
                // Every request except `create` carries the session once one exists.
                if (session != 0L && m.has("session_id").not() && m.optString("janus") != "create") m.put("session_id", session)
                send(m)
                // If the 20-second timeout or a caller cancels the request, its entry is removed,
                // so a late reply goes to `onEvent`.
                k.invokeOnCancellation { pending.remove(tid) }
            }
        }

    private fun dispatch(m: JSONObject) {
        val tid = m.optString("transaction")
        val pair = if (tid.isNotEmpty()) pending[tid] else null
        if (pair != null) {
            val (async, c) = pair
            // An ack leaves an async request pending, while for a sync request it is the reply
            // itself. An error removes the entry and fails the call with the server's reason.
            when (m.optString("janus")) {
                "ack" -> if (async) return
                "error" -> { pending.remove(tid); if (c.isActive) c.resumeWithException(IllegalStateException(m.optJSONObject("error")?.optString("reason") ?: "SFU error")); return }
            }
            pending.remove(tid)
            // Any other message with a known transaction, such as the async plugin event,
            // completes the call.
            if (c.isActive) c.resume(m)
        } else onEvent(m)
    }
}
