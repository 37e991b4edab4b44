// Stand-in for the app's server (which can't be had): one signalling socket (/ws) of one device.
package stubserver

import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class Conn(private val s: Store) : WebSocketListener() {
    lateinit var ws: WebSocket
    /** Set by the `auth` frame; until then the socket gets no events. */
    var session: Session? = null
    var hidden = false

    fun upgrade(r: RecordedRequest): MockResponse {
        val b = MockResponse.Builder().webSocketUpgrade(this)
        // The app asks for the "alphacall" subprotocol; the answer names it back.
        if (r.headers["Sec-WebSocket-Protocol"].orEmpty().split(',').any { it.trim() == "alphacall" })
            b.setHeader("Sec-WebSocket-Protocol", "alphacall")
        return b.build()
    }

    override fun onOpen(webSocket: WebSocket, response: Response) { ws = webSocket }

    override fun onMessage(webSocket: WebSocket, text: String) { synchronized(s) { handle(text) } }

    private fun handle(text: String) {
        val m = runCatching { JSONObject(text) }.getOrNull() ?: return
        val ses = session
        if (ses == null) {
            val found = s.sessions[m.optString("token")]
            // Frames the phone queued before its auth frame (e.g. visibility) are dropped.
            if (m.optString("t") != "auth") return
            if (found == null) { ws.close(4001, "Not signed in"); return }
            session = found
            s.joined(this)
            ws.send(JSONObject().put("t", "hello").put("me", s.me(found.user)).put("rtc", s.rtc)
                .put("resumable", JSONArray(s.calls(found.user).map { JSONObject().put("callId", it.id) })).toString())
            // A phone woken by a call push gets the offer of each call still ringing it.
            s.live.values.filter { it.callee === found.user && it.answered == 0L }.forEach { ws.send(it.incoming.toString()) }
            return
        }
        val u = ses.user
        ses.lastUsed = now()
        /** The live call that the frame names, if this user is in it. */
        fun call() = s.live[m.optString("callId")]?.takeIf { it.caller === u || it.callee === u }
        try {
            when (m.optString("t")) {
                "ping" -> ws.send(JSONObject().put("t", "pong").toString())
                "visibility" -> hidden = m.optBoolean("hidden")
                "presence.set" -> {
                    u.chosen = m.optString("presence").ifEmpty { "online" }
                    s.send(u, JSONObject().put("t", "presence.self").put("chosen", u.chosen).put("presence", u.chosen))
                    s.announce(u)
                }
                "chat.send" -> s.chat(u, m.optLong("to"), m.optString("body"), m.optLong("reply").takeIf { it > 0 }, m.optString("tmp"), m.optString("file"))
                "chat.read" -> {
                    val peer = m.optString("conv").split('-').mapNotNull { it.toLongOrNull() }.firstOrNull { it != u.id }
                    if (peer != null && conv(u.id, peer) == m.optString("conv")) s.read(u, s.user(peer), m.optLong("upto"))
                }
                "call.invite" -> s.users[m.optString("to").toLongOrNull()]?.takeIf { it !== u }?.let { s.invite(u, it, m, this) }
                    ?: ws.send(JSONObject().put("t", "call.failed").put("msg", "No such user.").toString())
                "call.accept" -> s.live[m.optString("callId")]?.takeIf { it.callee === u && it.answered == 0L }?.let {
                    it.answered = now()
                    s.send(it.caller, JSONObject().put("t", "call.accepted").put("callId", it.id).put("sdp", m.optString("sdp")))
                    s.conns.filter { c -> c !== this && c.session?.user === u }.forEach { c -> c.ws.send(JSONObject().put("t", "call.taken").put("callId", it.id).toString()) }
                    s.push(u, JSONObject().put("type", "taken").put("callId", it.id))
                }
                "call.cancel", "call.reject", "call.hangup" -> call()?.let { s.finish(it, m) }
                // ICE, renegotiation and mute state go to the other side as they are; the receiver reads micOff.
                "call.ice", "call.sdp", "call.state" -> call()?.let {
                    m.optJSONObject("state")?.takeIf { st -> st.has("muted") }?.let { st -> st.put("micOff", st.getBoolean("muted")) }
                    s.send(it.other(u), m)
                }
                "call.resume" -> call()?.let {
                    ws.send(JSONObject().put("t", "call.resumed").put("callId", it.id).toString())
                    s.send(it.other(u), JSONObject().put("t", "call.peer-back").put("callId", it.id))
                }
                // Call quality is informational: the server logs it.
                "call.stats" -> call()?.let { println("stats ${it.id} from ${u.username}: ${m.optJSONObject("stats")}") }
                "chat.typing" -> s.users[m.optLong("to")]?.let { s.send(it, JSONObject().put("t", "chat.typing").put("from", u.id)) }
                // A meeting's captions and whiteboard: Extras.kt.
                "room.caption", "room.board", "room.board-sync" -> s.extras(this, m)
                // Meetings: Meeting.kt.
                else -> if (m.optString("t").startsWith("room.")) s.meet(this, m)
            }
        } catch (e: Fail) {
            ws.send(JSONObject().put("t", "chat.error").put("msg", e.message).toString())
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { synchronized(s) { s.gone(this) } }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { synchronized(s) { s.gone(this) } }
}
