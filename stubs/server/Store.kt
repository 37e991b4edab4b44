// Stand-in for the app's server (which can't be had): its state, held in memory.
package stubserver

import java.io.File
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

fun now() = System.currentTimeMillis() / 1000

class Fail(val code: Int, msg: String) : Exception(msg)

class User(j: JSONObject) {
    val id = j.getLong("id")
    val username = j.optString("username")
    val display = j.optString("display")
    val email = j.optString("email")
    val password = j.optString("password")
    /** Second-step code of a portal user; blank = none asked. */
    val code = j.optString("code")
    val ext: Int? = if (j.has("ext")) j.getInt("ext") else null
    var gender = j.optString("gender")
    var chosen = "online"
    var lastSeen = 0L
    /** Contact id to favourite. */
    val contacts = LinkedHashMap<Long, Boolean>()
    val calls = ArrayList<CallRow>()
    /** Contact id to the end of its mute (epoch seconds), -1 = until unmuted. */
    val muted = HashMap<Long, Long>()
    val blocked = HashSet<Long>()
    /** Pushes kept for this user's phone, as FCM holds them until the phone takes them. */
    val pushes = ArrayList<JSONObject>()
    fun mutes(id: Long) = muted[id]?.let { it < 0 || it > now() } == true
}

class CallRow(val id: String, val peer: Long, val media: String, val direction: String,
              val status: String, val started: Long, val duration: Long) {
    var seen = false
    val missed get() = status == "missed"
}

/** A 1:1 call from its invite until it is cancelled, rejected or hung up. */
class Call(val id: String, val caller: User, val callee: User, val media: String) {
    val started = now()
    var answered = 0L
    /** The call.incoming frame, sent again when the callee's socket says hello while it rings. */
    lateinit var incoming: JSONObject
    fun other(u: User) = if (u === caller) callee else caller
}

/** A meeting room; the stub keeps its settings but runs no meeting in it. */
class MeetRoom(val id: String, val owner: User, val j: JSONObject) {
    val created = now()
    /** Users invited to it, and users who joined it (its "recent" for them). */
    val invited = LinkedHashSet<Long>()
    val used = LinkedHashSet<Long>()
    /** Expiry "1", "7" or "30" (days after it was made) has come. */
    val expired get() = j.optString("expires").toLongOrNull()?.let { now() > created + it * 86400 } == true
    /** The next start (epoch seconds) of a scheduled room, repeats stepped past the ones that ended; 0 = not scheduled. */
    val nextAt: Long get() {
        if (j.optLong("scheduledAt") <= 0) return 0
        var t = java.time.Instant.ofEpochSecond(j.optLong("scheduledAt")).atOffset(java.time.ZoneOffset.ofTotalSeconds(j.optInt("tz") * 60))
        while (t.toEpochSecond() + j.optInt("duration", 60) * 60 < now()) t = when (j.optString("recurrence")) {
            "daily" -> t.plusDays(1)
            "weekdays" -> t.plusDays(when (t.dayOfWeek) { java.time.DayOfWeek.FRIDAY -> 3L; java.time.DayOfWeek.SATURDAY -> 2L; else -> 1L })
            "weekly" -> t.plusWeeks(1)
            "biweekly" -> t.plusWeeks(2)
            "monthly" -> t.plusMonths(1)
            else -> break
        }
        return t.toEpochSecond()
    }
}

class Session(val id: String, val token: String, val user: User, val ua: String) {
    var lastUsed = now()
    /** FCM token to device name. */
    val push = HashMap<String, String>()
}

class Message(val id: Long, val from: Long, val to: Long, val body: String, val reply: Message?, val file: Upload? = null) {
    val created = now()
    var read: Long? = null
    var deleted = false
    val conv get() = conv(from, to)
    val kind get() = if (file == null) "text" else if (file.mime.startsWith("image/")) "image" else "file"
}

/** An uploaded attachment for one recipient; `gone` once its message is deleted. */
class Upload(val id: String, val owner: Long, val to: Long, val name: String, val mime: String, val bytes: ByteArray) {
    var gone = false
}

fun conv(a: Long, b: Long) = "${minOf(a, b)}-${maxOf(a, b)}"

class Store(file: File) {
    private val data = JSONObject(file.readText())
    val server: JSONObject = data.getJSONObject("server")
    val rtc: JSONObject = data.getJSONObject("rtc")
    /** Outside numbers a desk phone can ring, number to name. */
    val lines: JSONObject = data.optJSONObject("lines") ?: JSONObject()
    val users = LinkedHashMap<Long, User>()
    val sessions = LinkedHashMap<String, Session>()   // by token
    val messages = ArrayList<Message>()
    val files = HashMap<String, Upload>()
    val reports = ArrayList<JSONObject>()
    val conns = ArrayList<Conn>()
    val live = HashMap<String, Call>()
    val rooms = LinkedHashMap<String, MeetRoom>()
    /** Running meetings by room id (Meeting.kt), and the Janus WebSocket that their media goes through. */
    val meetings = LinkedHashMap<String, Meeting>()
    val janus: String = data.optString("janus")
    /** host:port the phones reach this server at, for room links. */
    var host = HOST
    /** One-time portal codes: code to (user, PKCE challenge, expiry). */
    val portalCodes = HashMap<String, Triple<User, String, Long>>()
    private val random = SecureRandom()
    private var seq = 0L

    init {
        val arr = data.getJSONArray("users")
        for (i in 0 until arr.length()) User(arr.getJSONObject(i)).let { users[it.id] = it }
        for (i in 0 until arr.length()) {
            val j = arr.getJSONObject(i)
            val u = users.getValue(j.getLong("id"))
            j.optJSONArray("contacts")?.objs()?.forEach { u.contacts[it.getLong("id")] = it.optBoolean("favorite") }
            j.optJSONArray("messages")?.objs()?.forEach { messages += Message(next(), u.id, it.getLong("to"), it.optString("body"), null) }
            j.optJSONArray("calls")?.objs()?.forEach {
                u.calls += CallRow("c" + next(), it.getLong("peer"), it.optString("media", "audio"),
                    it.optString("direction"), it.optString("status"), now() - it.optLong("ago"), it.optLong("duration"))
            }
        }
    }

    fun next() = ++seq
    fun secret(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun user(id: Long) = users[id] ?: throw Fail(404, "No such user.")

    fun signIn(u: User, ua: String): JSONObject {
        val s = Session(secret(6), secret(24), u, ua)
        sessions[s.token] = s
        return JSONObject().put("ok", true).put("token", s.token).put("user", me(u))
    }

    /** Ends a session: its token stops working and its sockets are closed with 4001. */
    fun end(s: Session) {
        sessions.remove(s.token)
        conns.filter { it.session === s }.forEach { it.ws.close(4001, "Session ended"); gone(it) }
    }

    fun online(u: User) = conns.any { it.session?.user === u }
    fun presence(u: User) = if (online(u)) u.chosen else "offline"

    fun send(u: User, j: JSONObject) = conns.filter { it.session?.user === u }.forEach { it.ws.send(j.toString()) }

    /** Tells everyone who has u as a contact about u's presence. */
    fun announce(u: User) {
        val p = presence(u)
        val j = JSONObject().put("t", "presence").put("id", u.id).put("presence", p).put("status", p)
        users.values.filter { u.id in it.contacts }.forEach { send(it, j) }
    }

    fun joined(c: Conn) {
        val u = c.session!!.user
        val first = !online(u)
        conns += c
        if (first) announce(u)
    }

    fun gone(c: Conn) {
        if (!conns.remove(c)) return
        leave(c, false)
        val u = c.session!!.user
        if (!online(u)) { u.lastSeen = now(); announce(u) }
        // The other side of a running call waits for this user to come back (call.resume).
        if (!online(u)) calls(u).forEach { send(it.other(u), JSONObject().put("t", "call.peer-reconnecting").put("callId", it.id)) }
    }

    /** u's answered calls that still run: hello lists them as resumable. */
    fun calls(u: User) = live.values.filter { it.answered > 0 && (it.caller === u || it.callee === u) }

    /** Stands in for FCM: a push is kept for the user's phone (the phone host delivers it) and logged. */
    fun push(u: User, p: JSONObject) { u.pushes += p; println("push to ${u.username}: $p") }

    fun me(u: User): JSONObject = JSONObject().put("id", u.id).put("username", u.username)
        .put("display", u.display).put("email", u.email).put("avatar", "")
        .put("ext", u.ext ?: JSONObject.NULL).put("presence", u.chosen)
        .put("sso", u.email.isNotEmpty()).put("gender", u.gender)

    /** A user as `viewer` sees them. */
    fun person(viewer: User, u: User): JSONObject {
        val last = messages.lastOrNull { it.conv == conv(viewer.id, u.id) }
        val p = presence(u)
        // The app's Person.from reads the id and the extension under the empty key: the stub answers in that shape
        return JSONObject().put("id", u.id).put("", u.id).put("username", u.username)
            .put("display", u.display).put("avatar", "").put("ext", u.ext ?: JSONObject.NULL)
            .put("presence", p).put("status", p).put("gender", u.gender).put("lastSeen", u.lastSeen)
            .put("contact", u.id in viewer.contacts).put("favorite", viewer.contacts[u.id] == true)
            .put("unread", messages.count { it.from == u.id && it.to == viewer.id && it.read == null && !it.deleted })
            .put("muted", if (viewer.mutes(u.id)) viewer.muted[u.id] else JSONObject.NULL)
            .put("last", last?.let { JSONObject().put("kind", it.kind).put("body", it.body).put("created", it.created) })
    }

    fun call(viewer: User, c: CallRow): JSONObject = JSONObject().put("id", c.id).put("media", c.media)
        .put("direction", c.direction).put("status", c.status).put("missed", c.missed)
        .put("started", c.started).put("duration", c.duration).put("room", JSONObject.NULL)
        .put("peer", users[c.peer]?.let { person(viewer, it) } ?: JSONObject())

    fun room(viewer: User, r: MeetRoom): JSONObject = JSONObject().put("id", r.id).put("name", r.j.optString("name").ifBlank { "Meeting" })
        .put("owner", JSONObject().put("id", r.owner.id).put("display", r.owner.display)).put("mine", r.owner === viewer)
        .put("password", r.j.optString("password").isNotEmpty()).put("waiting", r.j.optBoolean("waiting"))
        .put("e2ee", r.j.optBoolean("e2ee")).put("guests", r.j.optBoolean("guests", true)).put("locked", meetings[r.id]?.locked == true)
        .put("url", "https://$host/r/${r.id}").put("people", meetings[r.id]?.people?.size ?: 0)
        .put("hostHere", meetings[r.id]?.people?.values?.any { it.role == "host" } == true).put("created", r.created)
        .put("lastUsed", if (viewer.id in r.used) r.created else JSONObject.NULL).put("meetingId", r.id.uppercase())
        .put("nextAt", r.nextAt.takeIf { it > 0 } ?: JSONObject.NULL).put("duration", r.j.optInt("duration", 60))
        .put("recurrence", r.j.optString("recurrence", "none")).put("description", r.j.optString("description"))
        .put("joinBeforeHost", r.j.optBoolean("joinBeforeHost", true))

    /** A room by its id or its meeting ID, as a person types it. */
    fun room(code: String) = rooms.values.firstOrNull { it.id.equals(code.trim(), true) && !it.expired } ?: throw Fail(404, "No such meeting.")

    /** The invitation text: who, what, when, the link and the meeting ID. */
    fun invitation(r: MeetRoom): String {
        val z = java.time.ZoneOffset.ofTotalSeconds(r.j.optInt("tz") * 60)
        val at = r.nextAt.takeIf { it > 0 }?.let {
            java.time.Instant.ofEpochSecond(it).atOffset(z).format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM yyyy, HH:mm", java.util.Locale.ENGLISH)) +
                " (UTC${if (z.totalSeconds == 0) "" else z.id}), ${r.j.optInt("duration", 60)} min" + r.j.optString("recurrence").takeIf { it != "none" && it.isNotEmpty() }?.let { ", repeats $it" }.orEmpty()
        }
        return listOfNotNull("${r.owner.display} invites you to “${r.j.optString("name").ifBlank { "Meeting" }}”.", at?.let { "When: $it" },
            "Join: https://$host/r/${r.id}", "Meeting ID: ${r.id.uppercase()}",
            if (r.j.optString("password").isNotEmpty()) "A password is needed: ask ${r.owner.display}." else null).joinToString("\n")
    }

    /** Invites users to a room: each one's sockets get room.invited with who invites and the room. */
    fun inviteTo(r: MeetRoom, from: User, to: List<User>) = to.filter { it !== r.owner }.onEach {
        r.invited += it.id
        send(it, JSONObject().put("t", "room.invited").put("room", room(it, r))
            .put("from", JSONObject().put("id", from.id).put("display", from.display)))
    }

    fun msg(m: Message): JSONObject = JSONObject().put("id", m.id).put("from", m.from).put("to", m.to)
        .put("kind", m.kind).put("body", if (m.deleted) "" else m.body).put("created", m.created).put("conv", m.conv)
        .put("read", m.read ?: JSONObject.NULL).put("deleted", m.deleted)
        .put("file", m.file?.takeIf { !m.deleted }?.let { file(it) })
        .put("reply", m.reply?.let { JSONObject().put("id", it.id).put("from", it.from)
            .put("body", if (it.deleted) "" else it.body).put("deleted", it.deleted) })

    fun file(f: Upload): JSONObject = JSONObject().put("id", f.id).put("name", f.name).put("mime", f.mime)
        .put("size", f.bytes.size).put("url", "/api/files/${f.id}")

    /** Stores a message (text, or an upload of the sender's for `to`) and hands it to both sides'
     *  sockets; the sender's copy carries `ack`. */
    fun chat(from: User, toId: Long, body: String, replyId: Long?, tmp: String, fileId: String = ""): Message {
        val to = user(toId)
        if (from.id in to.blocked) throw Fail(403, "${to.display} does not take messages from you.")
        val file = if (fileId.isEmpty()) null
            else files[fileId]?.takeIf { it.owner == from.id && it.to == to.id && !it.gone } ?: throw Fail(404, "No such file.")
        if (body.isBlank() && file == null) throw Fail(400, "The message is empty.")
        val m = Message(next(), from.id, to.id, body, messages.firstOrNull { it.id == replyId && it.conv == conv(from.id, to.id) }, file)
        messages += m
        from.contacts.putIfAbsent(to.id, false)
        to.contacts.putIfAbsent(from.id, false)
        val ev = JSONObject().put("t", "chat.msg").put("msg", msg(m))
            .put("sender", JSONObject().put("id", from.id).put("display", from.display))
        send(to, ev)
        send(from, JSONObject(ev.toString()).put("ack", tmp))
        if (!to.mutes(from.id) && conns.none { it.session?.user === to && !it.hidden }) push(to, JSONObject().put("type", "msg")
            .put("from", from.id).put("title", from.display).put("body", body).put("id", m.id))
        return m
    }

    /** Rings `to` for `from`'s `call.invite`; the caller's socket learns the call's id. */
    fun invite(from: User, to: User, m: JSONObject, caller: Conn) {
        val c = Call("k" + next(), from, to, if (m.optString("media") == "video") "video" else "audio")
        live[c.id] = c
        caller.ws.send(JSONObject().put("t", "call.ringing").put("callId", c.id).put("ref", m.optString("ref")).toString())
        c.incoming = JSONObject().put("t", "call.incoming").put("callId", c.id).put("media", c.media).put("sdp", m.optString("sdp"))
            .put("from", JSONObject().put("id", from.id).put("display", from.display).put("avatar", "").put("guest", false))
        send(to, c.incoming)
        push(to, JSONObject().put("type", "call").put("callId", c.id).put("media", c.media).put("from", c.incoming.getJSONObject("from")))
    }

    /** Ends a call on call.cancel, call.reject or call.hangup (`m`): both logs get a row and
     *  both sides get call.ended with how it went. */
    fun finish(c: Call, m: JSONObject) {
        live.remove(c.id)
        val status = when {
            m.optString("t") == "call.reject" -> if (m.optString("reason") == "busy") "busy" else "rejected"
            c.answered > 0 -> "answered"
            else -> "missed"
        }
        val duration = if (c.answered > 0) now() - c.answered else 0
        c.caller.calls += CallRow("c" + next(), c.callee.id, c.media, "out", status, c.started, duration)
        c.callee.calls += CallRow("c" + next(), c.caller.id, c.media, "in", status, c.started, duration)
        if (m.optString("t") == "call.reject") send(c.caller, JSONObject().put("t", "call.rejected").put("callId", c.id).put("reason", status))
        if (status == "missed") push(c.callee, JSONObject().put("type", "missed").put("callId", c.id).put("media", c.media)
            .put("title", "Missed call").put("body", "${c.caller.display} called you")
            .put("from", JSONObject().put("id", c.caller.id).put("display", c.caller.display).put("username", c.caller.username)))
        else if (c.answered == 0L) push(c.callee, JSONObject().put("type", "taken").put("callId", c.id))
        val ended = JSONObject().put("t", "call.ended").put("callId", c.id).put("status", status)
        send(c.caller, ended)
        send(c.callee, ended)
    }

    /** Marks `reader`'s incoming messages from `peer` read up to `upto` and tells the sender. */
    fun read(reader: User, peer: User, upto: Long) {
        messages.filter { it.from == peer.id && it.to == reader.id && it.id <= upto && it.read == null }
            .forEach { it.read = now() }
        send(peer, JSONObject().put("t", "chat.status").put("conv", conv(reader.id, peer.id))
            .put("field", "read").put("upto", upto))
    }

    /** Deletes one of `u`'s own messages (and its file) for both sides. */
    fun delete(u: User, id: Long) {
        val m = messages.firstOrNull { it.id == id && it.from == u.id && !it.deleted } ?: throw Fail(404, "No such message.")
        m.deleted = true
        m.file?.gone = true
        val ev = JSONObject().put("t", "chat.deleted").put("conv", m.conv).put("id", m.id)
        send(u, ev)
        send(user(m.to), ev)
    }
}

fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
