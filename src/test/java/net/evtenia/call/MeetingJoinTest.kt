package net.evtenia.call

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Joining meetings: alice's app joins as the pre-join screen does (Meetings.join), against the stub
 *  server and Debian's Janus; bob, carol and erin are bare sockets. */
@RunWith(RobolectricTestRunner::class)
class MeetingJoinTest {
    /** Joining reads mPtt, and publishing mLowData, under the blank Prefs key that holds the signed-in user
     *  (Prefs.meJson): a job that stops there ends in that read's ClassCastException. */
    @get:Rule val stops = stopsAtBlankKey("getMPtt", "getMLowData")
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val phones = ArrayList<OtherPhone>()

    companion object {
        @JvmStatic @BeforeClass fun servers() { Stub.host; Stub.janus }
    }

    @Before fun allow() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.POST_NOTIFICATIONS)

    @After fun leave() {
        // The next test's application starts its own meeting collector; a join still waiting for its answer ends here.
        runBlocking { Meetings.scope.coroutineContext.job.children.forEach { it.cancelAndJoin() } }
        Meetings.leaveNow(true)
        phones.forEach { it.ws.close(1000, null) }
        Signal.stop()
        Meetings.ui.value = Meetings.Ui(); Meetings.password = null
    }

    /** A join or a Janus step that failed in the app (Meetings logs it), which ends the test. */
    private fun failure() = ShadowLog.getLogsForTag("AlphaMeet").firstNotNullOfOrNull { it.throwable }
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            failure()?.let { throw it }
            check(System.currentTimeMillis() < end) { "not seen: $what" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
    }
    private fun phase(p: Meetings.Phase) = until("phase $p") { Meetings.ui.value.phase == p }
    /** In the meeting, and published: Janus answered the offer. */
    private fun inMeeting() { phase(Meetings.Phase.In); until("published") { Meetings.pubPc?.remoteDescription != null } }
    private fun join(r: Room, pass: String? = null) = Meetings.join(r.id, r.name, camOn = true, pass = pass)

    /** Another phone, online (made before alice signs in: signing in stores the session in the app's prefs). */
    private fun phone(user: String) = OtherPhone(user).also { phones += it; it.next("hello") }
    private fun OtherPhone.send(t: String, f: JSONObject.() -> Unit = {}) = ws.send(JSONObject().put("t", t).apply(f).toString())
    private fun OtherPhone.join(r: Room, pass: String = "") = send("room.join") { put("room", r.id).put("password", pass) }
    /** The next frame of type [t] that the phone gets, while alice's app runs on. */
    private fun OtherPhone.await(t: String): JSONObject {
        var got: JSONObject? = null
        until(t) { while (got == null) got = (frames.poll() ?: break).takeIf { it.optString("t") == t }; got != null }
        return got!!
    }
    /** A room of the phone's user, made as the meetings tab makes one. */
    private fun OtherPhone.room(password: String = "", waiting: Boolean = false) = Room.from(post("/api/rooms",
        JSONObject().put("name", "Standup").put("password", password).put("waiting", waiting).put("e2ee", false)).getJSONObject("room"))
    private fun alicesRoom(waiting: Boolean = false, e2ee: Boolean = false) = runBlocking { Api.createRoom("Review", "", waiting, true, e2ee) }
    private val me get() = Meetings.ui.value.me!!

    /** An end-to-end room without its key stops before dialing; a wrong password asks again, the right one lets
     *  alice in and Janus takes her offer (her state reaches bob); a waiting room waits. */
    @Test fun joinAsksThePasswordAgainRefusesAnE2eeRoomWithoutKeyAndWaits() {
        val bob = phone("bob"); Stub.signIn("alice")
        val sealed = alicesRoom(e2ee = true)
        Meetings.join(sealed.id, sealed.name, camOn = false, e2ee = true)
        phase(Meetings.Phase.Key)
        val r = bob.room(password = "pw")
        bob.join(r); bob.await("room.joined")
        join(r, "nope"); phase(Meetings.Phase.Password)
        Meetings.retryWithPassword("pw"); inMeeting()
        assertEquals(listOf("Bob Keller"), Meetings.ui.value.people.map { it.name })
        // Publishing ends in room.state.
        assertEquals(me.pid, bob.await("room.person").getJSONObject("person").getLong("pid"))
        Meetings.leave(); bob.await("room.person-left")
        val waiting = bob.room(waiting = true)
        bob.join(waiting); bob.await("room.joined")
        join(waiting); phase(Meetings.Phase.Waiting)
        assertEquals("Alice Moreau", bob.await("room.knock").getString("name"))
    }

    /** Alice hosts a waiting room where bob and carol knock before she comes; she admits bob, turns carol away,
     *  then admits all who knock while she is in. */
    @Test fun hostAdmitsOrDeniesOneKnockOrAll() {
        val bob = phone("bob"); val carol = phone("carol"); val erin = phone("erin"); Stub.signIn("alice")
        val r = alicesRoom(waiting = true)
        for (p in listOf(bob, carol)) { p.join(r); p.await("room.waiting") }
        join(r); inMeeting()
        until("two knocks") { Meetings.ui.value.lobby.size == 2 }
        Meetings.admit(Meetings.ui.value.lobby.first { it.name == "Bob Keller" }.lid, true)
        bob.await("room.joined")
        Meetings.admit(Meetings.ui.value.lobby.first { it.name == "Carol Nguyen" }.lid, false)
        assertFalse(carol.await("room.denied").optBoolean("password"))
        until("bob in, nobody knocking") { Meetings.ui.value.lobby.isEmpty() && Meetings.ui.value.people.any { it.name == "Bob Keller" } }
        for (p in listOf(carol, erin)) { p.join(r); p.await("room.waiting") }
        until("two knocks") { Meetings.ui.value.lobby.size == 2 }
        Meetings.admit("*", true)
        carol.await("room.joined"); erin.await("room.joined")
        until("all in") { Meetings.ui.value.people.size == 3 && Meetings.ui.value.lobby.isEmpty() }
    }

    /** The ongoing meeting notification mutes alice and leaves; as host, she ends the meeting for all. */
    @Test fun notificationMutesAndLeavesAndTheHostEndsForAll() {
        val bob = phone("bob"); Stub.signIn("alice")
        val r = bob.room()
        bob.join(r); bob.await("room.joined")
        join(r); inMeeting()
        fun action(title: String) = until("notification $title") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.flatMap { it.actions?.toList().orEmpty() }
                .firstOrNull { it.title == title }?.let { CallActionReceiver().onReceive(app, shadowOf(it.actionIntent).savedIntent) } != null }
        action("Mute")
        until("alice muted") { bob.await("room.person").getJSONObject("person").optBoolean("muted") }
        action("Leave")
        assertEquals(me.pid, bob.await("room.person-left").getLong("pid"))
        phase(Meetings.Phase.Ended)
        val mine = alicesRoom()
        join(mine); inMeeting()
        bob.join(mine); bob.await("room.joined")
        Meetings.endForAll()
        bob.await("room.ended")
    }

    /** Bob hosts; his commands reach alice's app as moderation events that show and act. */
    @Test fun moderationEventsShowAndAct() {
        val bob = phone("bob"); Stub.signIn("alice")
        val r = bob.room()
        bob.join(r); bob.await("room.joined")
        join(r); inMeeting()
        val pid = me.pid
        fun host(t: String, done: (Meetings.Ui) -> Boolean, f: JSONObject.() -> Unit = { put("pid", pid) }) {
            bob.send(t, f); until(t) { done(Meetings.ui.value) }
        }
        host("room.mute", { !it.micOn && it.forcedMute })
        host("room.unmute-allow", { !it.forcedMute })
        host("room.cam-off", { !it.camOn && it.camForced })
        host("room.cam-allow", { it.camOn && !it.camForced })
        host("room.cohost", { it.me?.role == "cohost" && it.note == "You are now a co-host" }) { put("pid", pid).put("on", true) }
        host("room.spotlight", { it.spotlight == pid })
        host("room.lock", { it.locked }) { put("locked", true) }
        host("room.perms", { it.perms.chat == "hosts" }) { put("chat", "hosts") }
        host("room.cohost", { it.me?.role == "member" }) { put("pid", pid).put("on", false) }
        host("room.remove", { it.phase == Meetings.Phase.Ended && it.error == "You were removed from the room." })
    }
}
