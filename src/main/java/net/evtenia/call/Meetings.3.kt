package net.evtenia.call

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.CameraVideoCapturer
import org.webrtc.VideoTrack

object Meetings {

    // ── public state the screen renders ───────────────────────────────────────────

    enum class Phase { Idle, Joining, Password, Key, Waiting, In, Ended }

    // ── private machinery ────────────────────────────────────────────────────────

    private val ui = MutableStateFlow(Ui())
    internal var audioTrack: AudioTrack? = null
    internal var videoTrack: VideoTrack? = null
    internal var capturer: CameraVideoCapturer? = null

    /**
     * SupervisorJob keeps one failed child, such as a reaction timer, from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Decrypted whiteboard strokes, or "__snapshot__" when the server asks for a snapshot. */
    private val board = MutableSharedFlow<String>(extraBufferCapacity = Channel.UNLIMITED)

    /** Set by the UI so we only bump the unread badge while the sheet is closed. */
    internal var visible = false

    // ── host controls ─────────────────────────────────────────────────────────────

    fun lock(on: Boolean) = host("room.lock") { it.put("locked", on) }

    fun spotlight(pid: Long) = host("room.spotlight") { it.put("pid", pid) }

    /** Host: change room permissions; only the values that are given are sent. */
    fun setPerms(chat: String? = null, share: String? = null, unmute: Boolean? = null, video: Boolean? = null) =
        host("room.perms") { o ->
            chat?.let { o.put("chat", it) }; share?.let { o.put("share", it) }
            // Null arguments are left out, so only the given settings are sent.
            unmute?.let { o.put("unmute", it) }; video?.let { o.put("video", it) } }

    /**
     * Pinning is local only and sends nothing to the server.
     */
    fun pin(pid: Long) = set { it.copy(pinned = pid) }
    /** Called by the UI when the chat sheet opens or closes; opening it clears the unread count. */
    fun chatSeen(v: Boolean) { visible = v; if (v) set { it.copy(unread = 0) } }

    /** Host: put a knocker into the call or turn them away. */
    fun admit(lid: String, yes: Boolean) {
        Signal.send(JSONObject().put("t", if (yes) "room.admit" else "room.deny").put("lid", lid)) }

    /** Host: mute one participant, remove one participant, or mute everyone. */
    fun muteOther(pid: Long) {
        Signal.send(JSONObject().put("t", "room.mute").put("pid", pid)) }
    fun remove(pid: Long) {
        Signal.send(JSONObject().put("t", "room.remove").put("pid", pid)) }
    fun muteAll() {
        Signal.send(JSONObject().put("t", "room.mute-all")) }

    // ── signals ───────────────────────────────────────────────────────────────────

    /** Applies one server signal to the call state; signals for another room are ignored. */
    @Suppress("DEPRECATION")
    internal suspend fun onSignal(m: JSONObject) {
        // s is the state before this signal. Later reads of s, such as isMe or caption names, do
        // not see changes made by set in this call.
        val t = m.optString("t"); val s = ui.value
        // The connection died; that only ends the call if we were actually in one.
        if (t == "socket.closed") {
            // Closing during Joining, Password, Key or Waiting leaves the phase as it was.
            if (s.phase == Phase.In) set { it.copy(phase = Phase.Ended, endReason = "The connection dropped. Try again.") }
            return
        }
        val r = m.opt("room") as? JSONObject
        // A "room" object wins over a plain "room" string. If the object exists but has no id,
        // this is empty rather than falling back.
        val rid = r?.optString("id") ?: m.optString("room")
        // While Idle every signal except socket.closed is ignored, since that check runs first.
        if (s.phase == Phase.Idle) return
        // Only a non-empty room id that differs from ours drops the signal; signals with no room
        // id at all are applied to the current room.
        if (rid.isNotEmpty() && rid != s.roomId) return
        when (t) {
            "room.invited" -> Unit
            "room.joined" -> joined(m)
            "room.knock-gone" -> { val lid = m.optString("lid"); set { it.copy(knocks = it.knocks - lid) } }
            "room.person" -> m.optJSONObject("person")?.let { j -> member(j).let { p ->
                val isMe = s.me != null && p.pid == s.me.pid
                // Our own record replaces me and never enters people. Others replace any entry
                // with the same pid, so a repeat update cannot duplicate a person, and the list
                // stays ordered by join time.
                set { cur ->
                    if (isMe) cur.copy(me = p) else cur.copy(people = (cur.people.filter { o -> o.pid != p.pid } + p).sortedBy { o -> o.joined }) } } }
            "room.person-joined" -> m.optJSONObject("person")?.let { j -> val p = member(j)
                // Filtering by pid first makes a repeated join signal update the entry instead of
                // adding a second one.
                set { it.copy(people = (it.people.filter { o -> o.pid != p.pid } + p).sortedBy { o -> o.joined }) } }
            "room.person-left" -> { val pid = m.optLong("pid"); set { it.copy(people = it.people.filter { o -> o.pid != pid }, sharing = if (it.sharing == pid) 0 else it.sharing) }; dropFeed(pid) }
            "room.hands-lowered" -> set {
                it.copy(people = it.people.map { o -> o.copy(hand = false) }, me = it.me?.copy(hand = false)) }
            "room.knock" -> {
                val k = Knock(m.optString("lid"), m.optString("name"), m.optBoolean("member"),
                    m.optJSONArray("flag")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList())
                set { it.copy(knocks = it.knocks + (k.lid to k)) }
            }
            "room.chat" -> m.optJSONObject("msg")?.let { c ->
                val msg = line(c, s.me?.pid)
                // The badge only grows while the chat sheet is closed; chatSeen(true) resets it.
                set { it.copy(chat = it.chat + msg, unread = if (visible) it.unread else it.unread + 1) }
            }
            "room.react" -> { val r = Reaction(m.optLong("pid"), m.optString("emoji"), SystemClock.elapsedRealtime())
                // Every reaction starts its own 3 s timer, and each timer drops the head of the
                // list. Removal is therefore first in, first out. On an empty list drop(1) does
                // nothing.
                set { it.copy(reactions = it.reactions + r) }
                // Each reaction floats for a moment, then the oldest one is dropped.
                scope.launch { delay(3000); set { it.copy(reactions = it.reactions.drop(1)) } } }
            "room.notes" -> (openSealed(m.optString("notes")))?.let { n -> set { x -> x.copy(notes = n) } }
            "room.denied" -> if (m.optBoolean("password")) set { it.copy(phase = Phase.Password, knockRole = m.optString("role", "guest")) } else {
                // The call is left before the phase becomes Ended.
                leaveNow(false); set { it.copy(phase = Phase.Ended, endReason = "The host didn't let you in.") } }
            "room.removed" -> { leaveNow(false); set { it.copy(phase = Phase.Ended, endReason = "You were removed from the room.") } }
            "room.waiting" -> set { it.copy(phase = Phase.Waiting) }
            "room.ended" -> { leaveNow(false); set { it.copy(phase = Phase.Ended, endReason = "The call has ended.") } }
            "room.error" -> set { it.copy(endReason = "Couldn't join. Try again.") }
            "room.board" -> openSealed(m.optString("body"))?.let { board.tryEmit(it) }
            "room.board-log" -> m.optJSONArray("items")?.let { a ->
                for (i in 0 until a.length()) openSealed(a.optString(i))?.let { board.tryEmit(it) } }
            "room.board-snap" -> board.tryEmit("__snapshot__")
            "room.promoted" -> {
                val lb = objs(m.optJSONArray("lobby")).map { o -> Knock(o.optString("lid"), o.optString("name"), false) }
                // A missing role defaults to cohost.
                val role = m.optString("role", "cohost")
                // On a duplicate lid the lobby entry overwrites the existing knock.
                set { it.copy(myRole = role, knocks = it.knocks + lb.associateBy { k -> k.lid }) } }
            "room.demoted" -> set { it.copy(myRole = "guest", knocks = emptyMap(), sharing = 0) }
            "room.force-mute" -> { audioTrack?.setEnabled(false); set { it.copy(micOn = false, forcedMute = true) }; state() }
            "room.unmute-ok" -> set { it.copy(forcedMute = false) }
            // Stop the capturer as well, so the camera is really released.
            "room.force-cam-off" -> { videoTrack?.setEnabled(false); runCatching { capturer?.stopCapture() }
                // runCatching keeps a failing stopCapture from skipping the state update.
                set { it.copy(camOn = false, forcedCamOff = true) }; state() }
            "room.settings" -> if (m.has("locked")) set { it.copy(locked = m.optBoolean("locked"), perms = perms(m.optJSONObject("perms"))) }
            "room.perms" -> set { it.copy(perms = perms(m.optJSONObject("perms"))) }
            "room.caption" -> caption(m.optLong("pid"), s.people.firstOrNull { o -> o.pid == m.optLong("pid") }?.name ?: "Someone", readChat(m.optString("text")), m.optBoolean("final"))
            "room.flagged" -> set { it.copy(moderation = m, flaggedWhy = m.optJSONArray("why")?.let { a -> (0 until a.length()).map { i -> a.optString(i) } } ?: emptyList()) }
            "room.cam-ok" -> set { it.copy(camOn = true, forcedCamOff = false) }
            "room.stop-share" -> { stopShareNow(true); set { it.copy(moderation = m) } }
            "room.note" -> set { x -> val d = m.optJSONObject("d") ?: org.json.JSONObject()
                // Notes are keyed by id, so a note with a known id replaces the old body and name.
                x.copy(roomNotes = x.roomNotes + (d.optString("id") to (d.optString("body") to d.optString("name")))) }
            "room.spotlight" -> set { it.copy(spotlight = m.optString("id")) }
            else -> Unit
        }
    }

    // ── parsing ───────────────────────────────────────────────────────────────────

    @Suppress("DEPRECATION")
    internal fun member(j: JSONObject) = Member(j.optLong("pid"), j.optString("name"),
        if (j.isNull("uid")) null else j.optLong("uid"),
        j.optString("avatar").ifBlank { null }.let { if (it == "null") null else it },
        j.optString("role", "member"), j.optBoolean("muted"), j.optBoolean("video", true), j.optLong("hand") > 0,
        forcedMute = j.optBoolean("forcedMute"), forcedCamOff = j.optBoolean("forcedCamOff"),
        joined = j.optLong("joined"), username = j.optString("username").ifBlank { null }.let { if (it == "null") null else it },
        sharing = j.optBoolean("sharing"))

    internal fun perms(j: JSONObject?) = if (j == null)
        /**
         * Missing fields default to the most permissive values: "all" and true.
         */
        Perms() else
        Perms(j.optString("chat", "all"), j.optString("share", "all"),
        j.optBoolean("unmute", true), j.optBoolean("video", true))

    /**
     * mine is false whenever our own pid is not yet known.
     */
    private fun line(c: JSONObject, me: Long?) = Line(
        c.optString("id"), c.optLong("pid"), c.optString("name"),
        readChat(c.optString("body")), c.optLong("created"), me != null && c.optLong("pid") == me,
        c.optLong("to"), c.optString("toName"))

}
