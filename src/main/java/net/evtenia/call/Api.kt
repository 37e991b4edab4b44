package net.evtenia.call

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.File
import java.io.IOException
import java.net.UnknownHostException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/** Thin client over the AlphaCall server's JSON API. */
object Api {
    private val JSON_T = "application/json; charset=utf-8".toMediaType()
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    val userAgent = "AlphaCall-Android/3.1.1 (Android ${Build.VERSION.RELEASE}; " +
        "${Build.MANUFACTURER} ${Build.MODEL})"

    /**
     * Must be assigned before the first call; every request reads the server and token from it,
     * and reading it unset throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs

    /** Emitted when the server rejects our token with 401. */
    val signedOut = MutableSharedFlow<Unit>(extraBufferCapacity = 4)

    fun base() = "https://${prefs.server}"
    /**
     * Anything starting with "http" (including "https") is treated as already absolute; everything
     * else is appended to the configured server.
     */
    fun abs(path: String) = if (path.startsWith("http")) path else base() + path

    suspend fun req(method: String, path: String, body: JSONObject? = null, auth: Boolean = true): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(abs(path))
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
            // The bearer header is sent only for authenticated calls with a stored token, so
            // sign-in calls never carry a stale token.
            if (auth && prefs.token.isNotEmpty()) builder.header("Authorization", "Bearer ${prefs.token}")
            val rb = body?.toString()?.toRequestBody(JSON_T)
            when (method) {
                "GET" -> builder.get()
                "DELETE" -> if (rb != null) builder.delete(rb) else builder.delete()
                else -> builder.method(method, rb ?: "{}".toRequestBody(JSON_T))
            }
            val resp: Response = try {
                http.newCall(builder.build()).execute()
            } catch (e: UnknownHostException) {
                throw ApiError("No connection — check your internet.", 0)
            } catch (e: IOException) {
                throw ApiError("Could not reach ${prefs.server}.", 0)
            }
            resp.use {
                val text = it.body?.string()
                // An absent or empty body parses as "" and fails, so it falls back to a
                // placeholder with ok=false that carries the HTTP status.
                val json = try { JSONObject(text ?: "") } catch (e: Exception) {
                    JSONObject().put("ok", false).put("error", "The server answered ${it.code}.")
                }
                // A 401 counts as losing the session only if a token was actually sent and the
                // call was not under /api/auth/. tryEmit never suspends; with a buffer of 4, extra
                // emits are dropped while collectors are slow.
                if (it.code == 401 && auth && prefs.token.isNotEmpty() && !path.startsWith("/api/auth/")) {
                    signedOut.tryEmit(Unit)
                }
                // A reply without an "ok" field counts as success; only an explicit false, a
                // non-2xx status, or an unparseable body throws.
                if (!it.isSuccessful || json.optBoolean("ok", true) == false) {
                    throw ApiError(json.optString("error", "The server answered ${it.code}."), it.code)
                }
                json
            }
        }

    suspend fun get(path: String) = req("GET", path)
    suspend fun post(path: String, body: JSONObject = JSONObject()) = req("POST", path, body)
    suspend fun delete(path: String) = req("DELETE", path)

    // ── bootstrap / auth ──
    /** Ask the server what it offers before signing in. */
    suspend fun config(host: String): ServerInfo = withContext(Dispatchers.IO) {
        val resp = try {
            http.newCall(Request.Builder().url("https://$host/api/config")
                .header("User-Agent", userAgent).build()).execute()
        } catch (e: UnknownHostException) {
            throw IllegalStateException("No server answers at $host — check the address.")
        } catch (e: SSLException) {
            throw IllegalStateException("$host has no valid HTTPS certificate.")
        } catch (e: IOException) {
            throw IllegalStateException("$host did not answer in time.")
        }
        resp.use {
            // Only exactly 200 is accepted here, not any 2xx.
            if (it.code != 200) throw IllegalStateException("The server answered ${it.code}.")
            val json = try { JSONObject(it.body?.string() ?: "") }
                       catch (e: Exception) { throw IllegalStateException("That is not an AlphaCall server.") }
            // Unlike req, "ok" must be present and true, so a server that omits it is rejected.
            if (!json.optBoolean("ok")) throw IllegalStateException("That is not an AlphaCall server.")
            val f = json.optJSONObject("features") ?: JSONObject()
            ServerInfo(
                host = host,
                name = json.optString("name", "AlphaCall"),
                version = json.optString("version"),
                meetings = f.optBoolean("sfu"),
                phone = f.optBoolean("sip"),
                relay = f.optBoolean("turn"),
                signIn = json.optString("auth", "local"),
                portalHost = json.optString("portalHost"),
                appPush = f.optBoolean("appPush"),
            )
        }
    }

    // ── sign-in ──
    /** Portal: email + password (+ code); local: username + password. */
    suspend fun signIn(portal: Boolean, id: String, password: String, code: String?): JSONObject {
        // Sign-in calls use auth=false, so a wrong password's 401 never triggers signedOut.
        return if (portal) {
            req("POST", "/api/auth/portal-password",
                JSONObject().put("email", id).put("password", password).put("code", code ?: ""), auth = false)
        } else {
            req("POST", "/api/auth/login",
                JSONObject().put("username", id).put("password", password), auth = false)
        }
    }

    /** Build the portal sign-in URL with a PKCE code challenge (SHA-256 of the verifier). */
    fun portalUrl(verifier: String): String {
        // The challenge is the base64url SHA-256 of the verifier's characters, not of its decoded
        // bytes. A 32-byte digest gives 43 unpadded characters.
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        return "${base()}/auth/portal/start?mode=signin&app=$challenge"
    }
    /** PKCE code verifier: 32 random bytes, base64url (43 chars, unpadded). */
    fun newVerifier(): String {
        val raw = ByteArray(32)
        SecureRandom().nextBytes(raw)
        // 32 bytes encode to ceil(32*4/3) = 43 characters with no padding.
        return b64(raw)
    }
    private fun b64(b: ByteArray): String =
        Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Trade the one-time code (+ our verifier) for a sign-in. */
    suspend fun appCode(code: String, verifier: String): JSONObject =
        req("POST", "/api/auth/app-code", JSONObject().put("code", code).put("verifier", verifier), auth = false)
    suspend fun me() = get("/api/me")

    // ── people & calls ──
    suspend fun contacts(): List<Person> =
        get("/api/contacts").optJSONArray("contacts").objs().map { Person.from(it) }

    /**
     * URLEncoder uses form encoding, so a space is sent as "+".
     */
    suspend fun search(q: String): List<Person> =
        get("/api/users/search?q=${URLEncoder.encode(q, "UTF-8")}")
            .optJSONArray("users").objs().map { Person.from(it, it.optBoolean("contact")) }

    suspend fun addContact(id: Long) { post("/api/contacts", JSONObject().put("id", id)) }
    suspend fun removeContact(id: Long) { delete("/api/contacts/$id") }
    suspend fun favorite(id: Long, on: Boolean) {
        req("PATCH", "/api/contacts/$id", JSONObject().put("favorite", on))
    }

    /** Call history; `filter` defaults to "all". */
    suspend fun calls(filter: String = "all"): List<CallLog> =
        get("/api/calls?limit=80&filter=$filter").optJSONArray("calls").objs().map { CallLog.from(it) }
    /** Mark the call history as seen. */
    suspend fun callsSeen() { post("/api/calls/seen") }
    /** Delete one call-history row for this user. */
    suspend fun deleteCall(id: String) { delete("/api/calls/$id") }

    /** Reject an incoming ringing call. */
    suspend fun reject(callId: String) { post("/api/calls/$callId/reject") }

    // ── push ──
    suspend fun registerPush(token: String) {
        post("/api/push/fcm", JSONObject().put("token", token)
            .put("device", "${Build.MANUFACTURER} ${Build.MODEL}"))
    }
    suspend fun unregisterPush(token: String) {
        // Unsubscribing names the token as an "fcm:"-prefixed endpoint, not the "token" field used
        // at registration.
        post("/api/push/unsubscribe", JSONObject().put("endpoint", "fcm:$token"))
    }
    suspend fun signOut() {
        // Failures are swallowed, so a local sign-out can go ahead even when the server cannot be
        // reached.
        runCatching { post("/api/auth/logout") }
    }

    // ── rooms (meetings) ──
    /** My rooms plus recently used rooms. */
    suspend fun rooms(): Pair<List<Room>, List<Room>> {
        // The invited list is discarded here.
        val (mine, recent, _) = roomsAll()
        return mine to recent
    }

    /** My rooms, recently used rooms, and rooms I was invited to. */
    suspend fun roomsAll(): Triple<List<Room>, List<Room>, List<Room>> {
        val j = get("/api/rooms")
        return Triple(j.optJSONArray("rooms").objs().map { Room.from(it) },
            j.optJSONArray("recent").objs().map { Room.from(it) },
            j.optJSONArray("invited").objs().map { Room.from(it) })
    }

    /** Start an instant meeting, or schedule one: `MeetingPlan.startMs` null means
     *  "now". Returns the room plus the server's invitation text. */
    suspend fun createMeeting(p: MeetingPlan): Pair<Room, String> {
        // Offset taken at the meeting's start, so daylight saving time is respected.
        val at = p.startMs ?: System.currentTimeMillis()
        // getOffset returns milliseconds east of UTC; dividing by 60000 gives minutes. For
        // example, UTC+2 gives 7200000 / 60000 = 120, and UTC-5 gives -300.
        val tz = TimeZone.getDefault().getOffset(at) / 60000
        // scheduledAt is sent in seconds and only for scheduled meetings; without it the meeting
        // starts now.
        val j = post("/api/rooms", JSONObject()
            .put("name", p.name).put("description", p.description)
            .put("password", p.password).put("waiting", p.waiting)
            .put("guests", p.guests).put("e2ee", p.e2ee)
            .put("joinBeforeHost", p.joinBeforeHost)
            .put("duration", p.duration).put("recurrence", p.recurrence)
            .put("tz", tz).put("invitees", JSONArray(p.invitees))
            .put("expires", p.expires)
            .apply { if (p.startMs != null) put("scheduledAt", p.startMs / 1000) })
        // A reply without "room" still yields a Room built from an empty object.
        return Room.from(j.optJSONObject("room") ?: JSONObject()) to j.optString("invitation")
    }

    /** Report a user to the administrators. */
    suspend fun report(uid: Long, reason: String, details: String, block: Boolean) {
        post("/api/report", JSONObject()
            .put("id", uid).put("reason", reason).put("details", details).put("block", block))
    }

    /** My devices and sign-in history (GET /api/me/sessions). Each can be ended
     *  individually; `current` marks the session this phone is using. */
    suspend fun sessions(): List<Session> =
        get("/api/me/sessions").optJSONArray("sessions").objs().map {
            Session(it.optString("id"), it.optLong("lastUsed"),
                it.optString("ip"), it.optString("ua"), it.optBoolean("current"))
        }

    /** End one session — signs that device out. */
    suspend fun endSession(id: String) { delete("/api/me/sessions/$id") }

    /** The server's prepared invitation text for a room (GET /api/rooms/:id/invitation). */
    suspend fun invitation(id: String): String =
        get("/api/rooms/$id/invitation").optString("text")

    /** Invite people by id; returns how many the server invited. */
    suspend fun inviteToRoom(id: String, users: List<Long>): Int =
        post("/api/rooms/$id/invite", JSONObject().put("users", JSONArray(users))).optInt("invited")

    suspend fun createRoom(name: String, password: String, waiting: Boolean, guests: Boolean, e2ee: Boolean): Room =
        Room.from(post("/api/rooms", JSONObject().put("name", name).put("password", password)
            .put("waiting", waiting).put("guests", guests).put("e2ee", e2ee)).optJSONObject("room") ?: JSONObject())

    suspend fun deleteRoom(id: String) { delete("/api/rooms/$id") }

    /** Anonymous room preview. */
    suspend fun roomInfo(id: String): JSONObject =
        req("GET", "/api/rooms/$id/info", auth = false).optJSONObject("room") ?: JSONObject()

    // ── messages ──
    suspend fun messages(uid: Long): List<Msg> =
        get("/api/messages/$uid").optJSONArray("messages").objs().map { Msg.from(it) }
    suspend fun deleteMessage(id: Long) { delete("/api/messages/$id") }

    /** Send a message, optionally replying to one already sent by id. */
    suspend fun sendMessage(uid: Long, body: String, reply: Long? = null) {
        val payload = JSONObject().put("body", body)
        // The "reply" key is left out entirely when there is no reply.
        if (reply != null) payload.put("reply", reply)
        post("/api/messages/$uid", payload)
    }

    /**
     * Upload a picked file as a chat attachment and return the file metadata
     * the server assigned, ready to embed in a message.
     *
     * Unlike most calls here this does not go through [req]: the file body is
     * binary. The raw bytes go with `?to=&name=` and the bearer token. Files
     * known to be over 500 MB are refused before uploading.
     */
    suspend fun upload(ctx: Context, uid: Long, uri: Uri): JSONObject =
        withContext(Dispatchers.IO) {
            val resolver = ctx.contentResolver
            // Display name and size from the content provider.
            var name = "file"; var size = -1L
            // A provider may return no cursor, no row or null columns; name then stays "file" and
            // size stays -1.
            resolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME,
                android.provider.OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getString(0)?.let { name = it }
                    if (!c.isNull(1)) size = c.getLong(1)
                }
            }
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // 524_288_000 = 500 × 1024 × 1024. An unknown size (-1) skips this check, leaving the
            // server's 413 as the limit.
            if (size > 524_288_000L) throw ApiError("That file is too big to send.", 413)
            val stream = resolver.openInputStream(uri)
                ?: throw ApiError("Could not read that file.", 0)
            // The file is streamed while it is sent, so a large one is never held whole in memory;
            // it can be read once only, so OkHttp must not send it again.
            val body = object : RequestBody() {
                override fun contentType() = mime.toMediaType()
                override fun contentLength() = size
                override fun isOneShot() = true
                override fun writeTo(sink: BufferedSink) { stream.source().use { sink.writeAll(it) } }
            }
            val encodedName = URLEncoder.encode(name, "UTF-8")
            val req = Request.Builder().url("${base()}/api/files?to=$uid&name=$encodedName")
                .header("Authorization", "Bearer ${prefs.token}")
                .header("User-Agent", userAgent)
                .post(body)
                .build()
            // newBuilder shares the base client's connection pool but gives only this upload
            // longer write and read timeouts.
            val client = http.newBuilder()
                .writeTimeout(5, TimeUnit.MINUTES).readTimeout(2, TimeUnit.MINUTES).build()
            val resp: Response = try { client.newCall(req).execute() }
                catch (e: IOException) { throw ApiError("The upload failed — check your connection.", 0) }
                finally { stream.close() }
            resp.use {
                val text = it.body?.string()
                // Here a missing "ok" counts as failure, unlike in req.
                val json = runCatching { JSONObject(text ?: "") }.getOrElse { JSONObject() }
                if (!it.isSuccessful || !json.optBoolean("ok")) {
                    throw ApiError(
                        json.optString("error",
                            if (it.code == 413) "That file is bigger than this server accepts."
                            else "The upload failed (${it.code})."), it.code)
                }
                json.optJSONObject("file") ?: JSONObject()
            }
        }

    /**
     * Fetch an attachment into the chat-file cache and return the cached file.
     * A cached copy keyed by the file id is reused without network; HTTP 410
     * means the server removed the file.
     */
    suspend fun download(ctx: Context, id: String, name: String): File =
        withContext(Dispatchers.IO) {
            val dir = File(ctx.cacheDir, "chatfiles").apply { mkdirs() }
            // Sanitize the name and key the cache by file id so clashes can't happen.
            val safe = name.replace(Regex("[^A-Za-z0-9_. -]"), "_").take(80).ifBlank { "file" }
            // The cache key is the first 16 characters of the id plus the cleaned name.
            val out = File(dir, (id.take(16)) + "-" + safe)
            // A zero-length file counts as a miss and is fetched again.
            if (out.exists() && out.length() > 0L) return@withContext out   // cache hit
            val req = Request.Builder().url("${base()}/api/files/$id?dl=1")
                .header("Authorization", "Bearer ${prefs.token}")
                .header("User-Agent", userAgent)
                .build()
            val resp: Response = try { http.newCall(req).execute() }
                catch (e: IOException) { throw ApiError("Could not download — check your connection.", 0) }
            resp.use {
                // 410 is checked before the generic failure so the caller can tell a removed file
                // from a transient error.
                if (it.code == 410) throw ApiError("This file was removed from the server.", 410)
                if (!it.isSuccessful) throw ApiError("Could not download (${it.code}).", it.code)
                // Stream straight to a temp file, then rename — never a partial cache entry.
                val tmp = File(dir, out.name + ".part")
                it.body!!.byteStream().use { input -> tmp.outputStream().use { input.copyTo(it) } }
                // The final name only appears after the copy has finished, so an interrupted
                // download leaves only the ".part" file.
                tmp.renameTo(out)
                out
            }
        }

    // ── receipts ──
    /** Tell the server which of this contact's messages we have read, up to `upto`. */
    suspend fun markRead(uid: Long, upto: Long) {
        post("/api/messages/$uid/read", JSONObject().put("upto", upto))
    }

    // ── chat prefs ──
    /** Mute this contact's notifications for `hours`. */
    suspend fun mute(uid: Long, hours: Int) {
        post("/api/contacts/$uid/mute", JSONObject().put("hours", hours))
    }

    // ── settings ──
    suspend fun setGender(g: String): JSONObject =
        req("PATCH", "/api/me", JSONObject().put("gender", g))
    /** Ask the server to ring out to a number. */
    suspend fun originate(to: String): String =
        post("/api/sip/originate", JSONObject().put("to", to)).optString("msg")

    /** An item from `GET /api/me/sessions`. */
    data class Session(val id: String, val lastUsed: Long, val ip: String, val ua: String, val current: Boolean)
}
