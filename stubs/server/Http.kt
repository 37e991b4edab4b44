// Stand-in for the app's server (which can't be had): its HTTPS routes and the portal sign-in page.
package stubserver

import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class Http(private val s: Store) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(s) {
        try {
            route(request)
        } catch (e: Fail) {
            json(JSONObject().put("ok", false).put("error", e.message), e.code)
        }
    }

    private fun json(j: JSONObject, code: Int = 200) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json; charset=utf-8").body(j.toString()).build()

    private fun ok() = JSONObject().put("ok", true)

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        val route = "${r.method} $path"
        val text = r.body?.utf8().orEmpty()
        val body = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        val ua = r.headers["User-Agent"].orEmpty()
        when (route) {
            "GET /ws" -> return Conn(s).upgrade(r)
            "GET /auth/portal/start", "POST /auth/portal/start" -> return portal(r, text)
            "GET /api/config" -> return json(JSONObject(s.server.toString()).put("ok", true))
            "POST /api/auth/login" -> {
                val u = s.users.values.firstOrNull { it.username.isNotEmpty() && it.username == body.optString("username") }
                if (u == null || u.password != body.optString("password")) throw Fail(401, "Wrong username or password.")
                return json(s.signIn(u, ua))
            }
            "POST /api/auth/portal-password" -> {
                val u = portalUser(body.optString("email"), body.optString("password"))
                    ?: throw Fail(401, "Wrong e-mail or password.")
                val code = body.optString("code")
                if (u.code.isNotEmpty() && code.isEmpty()) return json(ok().put("needCode", true))
                if (u.code.isNotEmpty() && u.code != code) throw Fail(401, "That code is not right.")
                return json(s.signIn(u, ua))
            }
            "POST /api/auth/app-code" -> {
                val (u, challenge, until) = s.portalCodes.remove(body.optString("code"))
                    ?: throw Fail(400, "That sign-in code is not valid. Please sign in again.")
                if (until < now()) throw Fail(400, "That sign-in code has expired. Please sign in again.")
                if (b64(sha256(body.optString("verifier"))) != challenge) throw Fail(400, "The sign-in check failed.")
                return json(s.signIn(u, ua))
            }
        }

        // A room's preview needs no sign-in: anyone with the code or the link may look.
        if (r.method == "GET" && path.matches(Regex("/api/rooms/[^/]+/info"))) {
            val room = s.room(path.split('/')[3])
            return json(ok().put("room", JSONObject().put("id", room.id).put("name", room.j.optString("name").ifBlank { "Meeting" })
                .put("host", room.owner.display).put("password", room.j.optString("password").isNotEmpty())
                .put("waiting", room.j.optBoolean("waiting")).put("e2ee", room.j.optBoolean("e2ee"))
                .put("guests", room.j.optBoolean("guests", true)).put("locked", false)))
        }
        val ses = r.headers["Authorization"]?.removePrefix("Bearer ")?.let { s.sessions[it] }
            ?: throw Fail(401, "Your session has ended.")
        ses.lastUsed = now()
        val u = ses.user
        val id = path.split('/').getOrNull(3).orEmpty()   // /api/<what>/<id>
        fun peer() = u.contacts[id.toLongOrNull()]?.let { id.toLong() } ?: throw Fail(404, "Not in your contacts.")
        when {
            route == "POST /api/auth/logout" -> s.end(ses)
            route == "GET /api/me" -> {
                val j = s.me(u)
                return json(JSONObject(j.toString()).put("ok", true).put("user", j)
                    .put("missed", u.calls.count { it.missed && !it.seen }))
            }
            route == "PATCH /api/me" -> {
                if (body.has("gender")) u.gender = body.optString("gender")
                return json(ok().put("user", s.me(u)))
            }
            route == "GET /api/me/sessions" -> return json(ok().put("sessions", JSONArray(
                s.sessions.values.filter { it.user === u }.map {
                    JSONObject().put("id", it.id).put("lastUsed", it.lastUsed).put("ua", it.ua)
                        // The server listens on HOST only, so every client is on this machine.
                        .put("ip", HOST)
                        .put("current", it === ses)
                })))
            route.startsWith("DELETE /api/me/sessions/") -> s.end(s.sessions.values.firstOrNull {
                it.user === u && it.id == path.substringAfterLast('/') } ?: throw Fail(404, "No such session."))
            route == "GET /api/contacts" ->
                return json(ok().put("contacts", JSONArray(u.contacts.keys.mapNotNull { s.users[it] }.map { s.person(u, it) })))
            route == "POST /api/contacts" -> {
                val c = s.user(body.optLong("id"))
                if (c === u) throw Fail(400, "You can't add yourself.")
                u.contacts.putIfAbsent(c.id, false)
                return json(ok().put("contact", s.person(u, c)))
            }
            route == "PATCH /api/contacts/$id" -> u.contacts[peer()] = body.optBoolean("favorite")
            route == "POST /api/contacts/$id/mute" -> when (val h = body.optLong("hours")) {
                0L -> u.muted.remove(peer())
                else -> u.muted[peer()] = if (h < 0) -1 else now() + h * 3600
            }
            route == "POST /api/report" -> {
                val who = s.user(body.optLong("id"))
                if (body.optString("reason").isEmpty()) throw Fail(400, "Pick a reason.")
                s.reports += JSONObject().put("from", u.id).put("id", who.id).put("reason", body.optString("reason"))
                    .put("details", body.optString("details")).put("block", body.optBoolean("block")).put("at", now())
                println("report by ${u.id}: ${s.reports.last()}")
                if (body.optBoolean("block")) { u.blocked += who.id; u.contacts.remove(who.id) }
            }
            route == "DELETE /api/contacts/$id" -> u.contacts.remove(peer())
            route == "GET /api/users/search" -> {
                val q = r.url.queryParameter("q").orEmpty().trim().lowercase()
                val found = if (q.isEmpty()) emptyList() else s.users.values.filter {
                    it !== u && (q in it.username.lowercase() || q in it.display.lowercase() || it.ext?.toString() == q)
                }
                return json(ok().put("users", JSONArray(found.map { s.person(u, it) })))
            }
            route == "GET /api/calls" -> {
                val limit = r.url.queryParameter("limit")?.toIntOrNull() ?: 80
                val rows = u.calls.filter { r.url.queryParameter("filter") != "missed" || it.missed }
                    .sortedByDescending { it.started }.take(limit)
                return json(ok().put("calls", JSONArray(rows.map { s.call(u, it) })))
            }
            // Declines a ringing call while the phone's socket is offline.
            route == "POST /api/calls/$id/reject" -> s.finish(s.live[id]?.takeIf { it.callee === u } ?: throw Fail(404, "No such call."),
                JSONObject().put("t", "call.reject").put("reason", "declined"))
            // The FCM stand-in: the phone host takes the pushes kept for this user.
            route == "GET /stub/pushes" -> return json(ok().put("pushes", JSONArray(u.pushes.toList())).also { u.pushes.clear() })
            route == "POST /api/calls/seen" -> u.calls.forEach { it.seen = true }
            route == "DELETE /api/calls/$id" -> if (!u.calls.removeIf { it.id == id }) throw Fail(404, "No such call.")
            route == "POST /api/rooms" -> {
                val room = MeetRoom(s.secret(4), u, body).also { s.rooms[it.id] = it }
                s.inviteTo(room, u, body.optJSONArray("invitees")?.let { a -> (0 until a.length()).mapNotNull { s.users[a.optLong(it)] } }.orEmpty())
                return json(ok().put("room", s.room(u, room)).put("invitation", s.invitation(room)))
            }
            route == "POST /api/rooms/$id/invite" -> {
                val room = s.rooms[id] ?: throw Fail(404, "No such room.")
                val to = body.optJSONArray("users")?.let { a -> (0 until a.length()).mapNotNull { s.users[a.optLong(it)] } }.orEmpty()
                return json(ok().put("invited", s.inviteTo(room, u, to).size))
            }
            // My rooms, other people's rooms I joined, and those I am invited to; expired ones are left out.
            route == "GET /api/rooms" -> {
                val live = s.rooms.values.filter { !it.expired }.reversed()
                val invited = live.filter { it.owner !== u && u.id in it.invited }
                return json(ok().put("rooms", JSONArray(live.filter { it.owner === u }.map { s.room(u, it) }))
                    .put("recent", JSONArray(live.filter { it.owner !== u && u.id in it.used && it !in invited }.map { s.room(u, it) }))
                    .put("invited", JSONArray(invited.map { s.room(u, it) })))
            }
            route == "DELETE /api/rooms/$id" -> {
                if (s.room(id).owner !== u) throw Fail(403, "Only its host can delete this room.")
                s.rooms.remove(s.room(id).id)
            }
            route == "GET /api/rooms/$id/invitation" -> return json(ok().put("text", s.invitation(s.room(id))))
            route == "POST /api/sip/originate" -> {
                val to = body.optString("to")
                val name = s.users.values.firstOrNull { it.ext?.toString() == to }?.display ?: s.lines.optString(to)
                if (u.ext == null) throw Fail(400, "You have no desk phone on this server.")
                if (name.isEmpty()) throw Fail(404, "Nobody answers at $to.")
                return json(ok().put("msg", "Your desk phone (ext ${u.ext}) is ringing — pick it up to reach $name."))
            }
            route == "GET /api/messages/$id" -> {
                val p = s.user(id.toLongOrNull() ?: 0)
                return json(ok().put("conv", conv(u.id, p.id))
                    .put("messages", JSONArray(s.messages.filter { it.conv == conv(u.id, p.id) }.map { s.msg(it) })))
            }
            route == "POST /api/messages/$id" ->
                s.chat(u, id.toLongOrNull() ?: 0, body.optString("body"), body.optLong("reply").takeIf { it > 0 }, "", body.optString("file"))
            route == "DELETE /api/messages/$id" -> s.delete(u, id.toLongOrNull() ?: 0)
            route == "POST /api/files" -> {
                val to = s.user(r.url.queryParameter("to")?.toLongOrNull() ?: 0)
                val bytes = r.body?.toByteArray() ?: ByteArray(0)
                if (bytes.isEmpty()) throw Fail(400, "The file is empty.")
                if (bytes.size > 524_288_000) throw Fail(413, "That file is bigger than this server accepts.")
                val f = Upload(s.secret(12), u.id, to.id, r.url.queryParameter("name").orEmpty().ifBlank { "file" },
                    r.headers["Content-Type"]?.substringBefore(';')?.trim().orEmpty().ifEmpty { "application/octet-stream" }, bytes)
                s.files[f.id] = f
                return json(ok().put("file", s.file(f)))
            }
            route == "GET /api/files/$id" -> {
                val f = s.files[id]?.takeIf { u.id == it.owner || u.id == it.to } ?: throw Fail(404, "No such file.")
                if (f.gone) throw Fail(410, "This file was removed.")
                val b = MockResponse.Builder().code(200).addHeader("Content-Type", f.mime).body(Buffer().write(f.bytes))
                if (r.url.queryParameter("dl") == "1") b.addHeader("Content-Disposition", "attachment")
                return b.build()
            }
            route == "POST /api/messages/$id/read" -> s.read(u, s.user(id.toLongOrNull() ?: 0), body.optLong("upto"))
            route == "POST /api/push/fcm" -> {
                if (body.optString("token").isEmpty()) throw Fail(400, "No push token.")
                ses.push[body.optString("token")] = body.optString("device")
            }
            route == "POST /api/push/unsubscribe" ->
                s.sessions.values.forEach { it.push.keys.removeIf { t -> "fcm:$t" == body.optString("endpoint") } }
            else -> throw Fail(404, "Not found.")
        }
        return json(ok())
    }

    /** Portal user by e-mail and password, or null. */
    private fun portalUser(email: String, password: String) =
        s.users.values.firstOrNull { it.email.isNotEmpty() && it.email.equals(email.trim(), true) && it.password == password }

    /** The portal's sign-in page; a good sign-in goes back to the app with a one-time code. */
    private fun portal(r: RecordedRequest, text: String): MockResponse {
        val challenge = r.url.queryParameter("app").orEmpty()
        if (r.url.queryParameter("mode") != "signin" || !challenge.matches(Regex("[A-Za-z0-9_-]{43}")))
            return page(400, "<p>This sign-in link is not valid.</p>")
        var err = ""
        if (r.method == "POST") {
            val f = text.split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            val u = portalUser(f["email"].orEmpty(), f["password"].orEmpty())
            err = when {
                u == null -> "Wrong e-mail or password."
                u.code.isNotEmpty() && f["code"].isNullOrEmpty() -> "Enter the code we sent you."
                u.code.isNotEmpty() && u.code != f["code"] -> "That code is not right."
                else -> {
                    val code = s.secret(16)
                    s.portalCodes[code] = Triple(u, challenge, now() + 300)
                    return MockResponse.Builder().code(302)
                        .addHeader("Location", "net.evtenia.call://auth?code=$code").build()
                }
            }
        }
        return page(200, """<h1>Sign in</h1><p style="color:#b00">$err</p>
            <form method="post" action="/auth/portal/start?mode=signin&amp;app=$challenge">
            <p><input name="email" type="email" placeholder="E-mail"></p>
            <p><input name="password" type="password" placeholder="Password"></p>
            <p><input name="code" inputmode="numeric" placeholder="Code (if asked)"></p>
            <p><button>Sign in</button></p></form>""")
    }

    private fun page(code: Int, html: String) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "text/html; charset=utf-8")
        .body("<!doctype html><meta name=\"viewport\" content=\"width=device-width\"><title>Sign in</title>$html")
        .build()

    private fun sha256(v: String) = MessageDigest.getInstance("SHA-256").digest(v.toByteArray())
    private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}
