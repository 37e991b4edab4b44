// Stand-in for the app's server (which can't be had): the meetings it runs in its rooms (people with
// numeric pids, lobby, roles, host commands, chat, reactions, hands, notes) and the Janus VideoRoom
// (Debian's janus, stubs/janus) that it creates for each one.
package stubserver

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/** One person in a meeting; `code` is the room id as their app sent it (the app drops other ids). */
class Member(val pid: Long, val conn: Conn, val code: String, var role: String) {
    val user = conn.session!!.user
    val joined = now()
    var muted = false; var video = true; var sharing = false; var hand = 0L
    var forcedMute = false; var forcedCamOff = false
    val mod get() = role == "host" || role == "cohost"
    fun json(): JSONObject = JSONObject().put("pid", pid).put("name", user.display).put("uid", user.id).put("avatar", "")
        .put("role", role).put("muted", muted).put("video", video).put("hand", hand).put("forcedMute", forcedMute)
        .put("forcedCamOff", forcedCamOff).put("joined", joined).put("username", user.username).put("sharing", sharing)
}

class Knock(val lid: String, val conn: Conn, val code: String, val member: Boolean)

/** A running meeting of a room, in Janus room `janus`. */
class Meeting(val room: MeetRoom, val janus: Long) {
    val people = LinkedHashMap<Long, Member>()
    val lobby = LinkedHashMap<String, Knock>()
    val chat = ArrayList<JSONObject>()
    var notes = ""
    var locked = false
    var spotlight = 0L
    val perms: JSONObject = JSONObject().put("chat", "all").put("share", "all").put("unmute", true).put("video", true)
    fun all(j: JSONObject, but: Member? = null) = people.values.filter { it !== but }.forEach { it.conn.ws.send(j.toString()) }
    fun mods(j: JSONObject) = people.values.filter { it.mod }.forEach { it.conn.ws.send(j.toString()) }
    fun lobbyJson() = JSONArray(lobby.values.map { JSONObject().put("lid", it.lid).put("name", it.conn.session!!.user.display) })
}

fun ev(t: String): JSONObject = JSONObject().put("t", t)
fun Conn.send(j: JSONObject) { ws.send(j.toString()) }

/** Creates VideoRoom `room` in Janus over its WebSocket API (427: it exists already); false when Janus can't. */
fun janusCreate(url: String, room: Long): Boolean {
    val got = LinkedBlockingQueue<JSONObject>()
    val ws = OkHttpClient().newWebSocket(Request.Builder().url(url).header("Sec-WebSocket-Protocol", "janus-protocol").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got += JSONObject(text) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { got += JSONObject().put("janus", "error") }
        })
    fun req(j: JSONObject): JSONObject? {
        val tx = "s" + System.nanoTime()
        ws.send(j.put("transaction", tx).toString())
        return generateSequence { got.poll(5, TimeUnit.SECONDS) }.firstOrNull { it.optString("transaction") == tx || it.optString("janus") == "error" }
            ?.takeIf { it.optString("janus") != "error" }
    }
    try {
        val session = req(JSONObject().put("janus", "create"))?.optJSONObject("data")?.optLong("id") ?: return false
        val handle = req(JSONObject().put("janus", "attach").put("session_id", session).put("plugin", "janus.plugin.videoroom"))
            ?.optJSONObject("data")?.optLong("id") ?: return false
        val data = req(JSONObject().put("janus", "message").put("session_id", session).put("handle_id", handle)
            .put("body", JSONObject().put("request", "create").put("room", room).put("publishers", 16)))
            ?.optJSONObject("plugindata")?.optJSONObject("data") ?: return false
        ws.send(JSONObject().put("janus", "destroy").put("session_id", session).put("transaction", "d").toString())
        return data.optString("videoroom") == "created" || data.optInt("error_code") == 427
    } finally { ws.close(1000, null) }
}

/** The `room.*` frames of one signed-in socket. */
fun Store.meet(c: Conn, m: JSONObject) {
    val u = c.session!!.user
    val t = m.optString("t")
    if (t == "room.join") return join(c, m.optString("room"), m.optString("password"))
    val mt = meetings.values.firstOrNull { mt -> mt.people.values.any { it.conn === c } }
    if (t == "room.leave") return leave(c, true)
    val me = mt?.people?.values?.first { it.conn === c } ?: return
    val target = mt.people[m.optLong("pid")]
    fun person(p: Member) = mt.all(ev("room.person").put("person", p.json()))
    when (t) {
        "room.state" -> { me.muted = m.optBoolean("muted"); me.video = m.optBoolean("video"); me.sharing = m.optBoolean("sharing"); person(me) }
        "room.hand" -> { me.hand = if (m.optBoolean("up")) System.currentTimeMillis() else 0L; person(me) }
        "room.react" -> mt.all(ev("room.react").put("pid", me.pid).put("emoji", m.optString("emoji")))
        "room.chat" -> {
            val msg = JSONObject().put("id", "m" + next()).put("pid", me.pid).put("name", u.display)
                .put("body", m.optString("body")).put("created", now())
            val to = mt.people[m.optLong("to")]
            if (to != null) listOf(to, me).distinct().forEach { it.conn.send(ev("room.chat").put("msg", msg.put("to", to.pid).put("toName", to.user.display))) }
            else { mt.chat += msg; mt.all(ev("room.chat").put("msg", msg)) }
        }
        "room.notes" -> { mt.notes = m.optString("notes"); mt.all(ev("room.notes").put("notes", mt.notes), me) }
        "room.invite" -> m.optJSONArray("users")?.let { a -> inviteTo(mt.room, u, (0 until a.length()).mapNotNull { users[a.optLong(it)] }) }
        "room.report" -> target?.let {
            reports += JSONObject().put("from", u.id).put("room", mt.room.id).put("pid", it.pid).put("user", it.user.id)
                .put("reason", m.optString("reason")).put("details", m.optString("details"))
            println("report from ${u.username} in ${mt.room.id}: ${it.user.username} (${m.optString("reason")}) ${m.optString("details")}")
        }
    }
    if (!me.mod) return
    // Host commands: the moderators' frames, each told to its target and shown to everyone.
    when (t) {
        "room.admit", "room.deny" -> mt.lobby.values.filter { m.optString("lid") in listOf("*", it.lid) }.forEach {
            mt.lobby.remove(it.lid)
            mt.mods(ev("room.knock-gone").put("lid", it.lid))
            if (t == "room.admit") enter(mt, it.conn, it.code) else it.conn.send(ev("room.denied").put("password", false))
        }
        "room.mute", "room.mute-all" -> (if (t == "room.mute") listOfNotNull(target) else mt.people.values.filter { it !== me }).forEach {
            it.muted = true; it.forcedMute = true; it.conn.send(ev("room.force-mute").put("by", u.display)); person(it)
        }
        "room.unmute-allow" -> target?.let { it.forcedMute = false; it.conn.send(ev("room.unmute-ok")); person(it) }
        "room.cam-off" -> target?.let { it.video = false; it.forcedCamOff = true; it.conn.send(ev("room.force-cam-off").put("by", u.display)); person(it) }
        "room.cam-allow" -> target?.let { it.forcedCamOff = false; it.conn.send(ev("room.cam-ok")); person(it) }
        "room.remove" -> target?.takeIf { it.role != "host" }?.let { it.conn.send(ev("room.removed").put("by", u.display)); leave(it.conn, false) }
        "room.lower-hand" -> target?.let { it.hand = 0; person(it) }
        "room.lower-hands" -> { mt.people.values.forEach { it.hand = 0 }; mt.all(ev("room.hands-lowered")) }
        "room.stop-share-of" -> target?.let { it.sharing = false; it.conn.send(ev("room.stop-share").put("by", u.display)); person(it) }
        "room.spotlight" -> { mt.spotlight = m.optLong("pid"); mt.all(ev("room.spotlight").put("id", mt.spotlight).put("pid", mt.spotlight)) }
        "room.lock" -> { mt.locked = m.optBoolean("locked"); mt.all(ev("room.settings").put("locked", mt.locked).put("perms", mt.perms)) }
        "room.perms" -> { listOf("chat", "share", "unmute", "video").filter { m.has(it) }.forEach { mt.perms.put(it, m.get(it)) }
            mt.all(ev("room.perms").put("perms", mt.perms)) }
        "room.cohost" -> target?.takeIf { me.role == "host" && it.role != "host" }?.let {
            it.role = if (m.optBoolean("on")) "cohost" else "member"
            it.conn.send(if (it.mod) ev("room.promoted").put("role", "cohost").put("lobby", mt.lobbyJson()) else ev("room.demoted"))
            person(it)
        }
        "room.transfer" -> target?.takeIf { me.role == "host" && it !== me }?.let {
            it.role = "host"; me.role = "cohost"
            it.conn.send(ev("room.promoted").put("role", "host").put("lobby", mt.lobbyJson()))
            person(it); person(me)
        }
    }
}

/** `room.join`: a wrong or missing password is asked again, a locked meeting or a waiting room holds
 *  the person back (the moderators get the knock), others enter. The room's owner always enters. */
private fun Store.join(c: Conn, code: String, password: String) {
    val u = c.session!!.user
    val r = runCatching { room(code) }.getOrNull() ?: return c.send(ev("room.error"))
    // Joining someone's room puts it in their recent rooms.
    r.used.add(u.id)
    leave(c, false)
    val mt = meetings[r.id]
    val owner = r.owner === u
    if (!owner && r.j.optString("password").let { it.isNotEmpty() && it != password }) return c.send(ev("room.denied").put("password", true))
    if (!owner && mt?.locked == true) return c.send(ev("room.denied").put("password", false))
    if (!owner && r.j.optBoolean("waiting")) {
        val k = Knock("l" + next(), c, code, true)
        val m = meetings.getOrPut(r.id) { open(r) ?: return c.send(ev("room.error")) }
        m.lobby[k.lid] = k
        c.send(ev("room.waiting"))
        m.mods(ev("room.knock").put("lid", k.lid).put("name", u.display).put("member", k.member).put("flag", JSONArray()))
        return
    }
    enter(meetings.getOrPut(r.id) { open(r) ?: return c.send(ev("room.error")) }, c, code)
}

/** A new meeting of `r` in a new Janus room, or null when Janus can't make one. */
private fun Store.open(r: MeetRoom): Meeting? {
    val n = kotlin.random.Random.nextLong(1, Int.MAX_VALUE.toLong())
    if (janusCreate(janus, n)) return Meeting(r, n)
    println("janus at $janus did not create room $n"); return null
}

/** Puts the socket's user into the meeting: room.joined to them, room.person-joined to the others. */
private fun Store.enter(mt: Meeting, c: Conn, code: String) {
    val u = c.session!!.user
    val p = Member(next(), c, code, if (mt.room.owner === u) "host" else "member")
    mt.people[p.pid] = p
    c.send(ev("room.joined").put("room", room(u, mt.room).put("id", code).put("locked", mt.locked))
        .put("me", p.json()).put("people", JSONArray(mt.people.values.filter { it !== p }.map { it.json() }))
        .put("janus", JSONObject().put("url", janus).put("token", secret(8)).put("room", mt.janus).put("pin", ""))
        .put("rtc", rtc).put("lobby", if (p.mod) mt.lobbyJson() else JSONArray()).put("chat", JSONArray(mt.chat))
        .put("notes", mt.notes).put("perms", mt.perms).put("spotlight", mt.spotlight))
    mt.all(ev("room.person-joined").put("person", p.json()), p)
}

/** The socket leaves its meeting or its lobby; when the host leaves (`ends`), the meeting ends for all. */
fun Store.leave(c: Conn, ends: Boolean) {
    for (mt in meetings.values.toList()) {
        mt.lobby.values.filter { it.conn === c }.forEach { mt.lobby.remove(it.lid); mt.mods(ev("room.knock-gone").put("lid", it.lid)) }
        val p = mt.people.values.firstOrNull { it.conn === c } ?: continue
        mt.people.remove(p.pid)
        if (ends && p.role == "host") {
            mt.all(ev("room.ended").put("by", p.user.display))
            mt.lobby.values.forEach { it.conn.send(ev("room.ended")) }
            mt.people.clear(); mt.lobby.clear()
        } else mt.all(ev("room.person-left").put("pid", p.pid))
    }
    meetings.values.removeAll { it.people.isEmpty() && it.lobby.isEmpty() }
}
