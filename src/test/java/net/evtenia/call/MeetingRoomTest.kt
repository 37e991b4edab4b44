/*
 * Runs alice's app through the meeting window against the stub server and Janus, with other users
 * as socket peers that watch her state. Each test makes a room with room(), which signs alice in.
 * open() has MainActivity.joinRoom start an intent, checks that it targets MeetingActivity, builds
 * that activity from it and waits at the lobby. enter() then taps "Join now" and polls until alice
 * is In and Janus has answered her publish offer. Peers must be created before room() signs alice
 * in. Every wait goes through until(), and leave() tears down coroutines, sockets, the UI state
 * and the window after each test.
 */
package net.evtenia.call

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog

/** Inside a meeting: alice's app in the meeting window as MainActivity.joinRoom opens it,
 *  against the stub server and Debian's Janus; bob and carol are bare sockets. */
@RunWith(RobolectricTestRunner::class)
class MeetingRoomTest {
    /**
     * The empty rule starts no activity of its own; it queries whatever composition the
     * MeetingActivity built in open() puts on screen.
     */
    @get:Rule val phone = createEmptyComposeRule()
    /** Joining reads mPtt, and the media sheet and publishing mLowData, under the blank Prefs key that holds the
     *  signed-in user (Prefs.meJson): a job that stops there ends in that read's ClassCastException. */
    @get:Rule val stops = stopsAtBlankKey("getMPtt", "getMLowData")
    /**
     * Under Robolectric each test gets its own Application, so the camera and permission setup in
     * phone() applies to that test only.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every peer made by peer() is kept here so that leave() can close its socket.
     */
    private val peers = ArrayList<OtherPhone>()
    /**
     * Assigned only in open(); leave() checks isInitialized before tearing the window down.
     */
    private lateinit var window: ActivityController<MeetingActivity>

    companion object {
        // Reads Stub.host and Stub.janus once before the class's tests, only for the effect of
        // evaluating them; the values are discarded.
        @JvmStatic @BeforeClass fun servers() { Stub.host; Stub.janus }
    }

    /** The phone's front and back cameras, and the mic and camera allowed. */
    @Before fun phone() {
        // Registers two cameras on the shadow CameraManager: id "0" faces front and id "1" faces
        // back, so the lobby's switch to the back camera has one to switch to.
        val cams = shadowOf(app.getSystemService(CameraManager::class.java))
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            cams.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        // Granted before each test, so the app's checks for the mic and camera find both
        // permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
    }

    /**
     * Order matters: pending meeting coroutines are cancelled and joined first, so no join is
     * still running when leaveNow tears the call down. Then peer sockets close with the
     * normal-closure code 1000 and the UI state is reset to a fresh Ui.
     */
    @After fun leave() {
        // The next test's application starts its own meeting collector.
        runBlocking { Meetings.scope.coroutineContext.job.children.forEach { it.cancelAndJoin() } }
        Meetings.leaveNow(true)
        peers.forEach { it.ws.close(1000, null) }
        Meetings.ui.value = Meetings.Ui()
        // The window closes too, so that the process stops and the next test's app starts its socket.
        if (::window.isInitialized) window.pause().stop().destroy()
        Stub.finish()
    }

    /** A join or a Janus step that failed in the app (Meetings logs it) ends the test. */
    private fun until(what: String, ok: () -> Boolean) {
        // The deadline is 20 seconds from the first call, whatever the condition.
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            // The first throwable logged under the AlphaMeet tag is rethrown at once, so a failed
            // join or Janus step ends the test instead of waiting out the deadline.
            ShadowLog.getLogsForTag("AlphaMeet").firstNotNullOfOrNull { it.throwable }?.let { throw it }
            // After the deadline check fails with "not seen: <what>"; otherwise the UI is let go
            // idle and the loop sleeps 50 ms before testing again.
            check(System.currentTimeMillis() < end) { "not seen: $what" }; phone.waitForIdle(); Thread.sleep(50)
        }
    }

    /** Another phone, online (made before alice signs in: signing in stores the session in the app's prefs). */
    private fun peer(user: String) = OtherPhone(user).also { peers += it; it.next("hello") }
    /**
     * For example, send("room.react") { put("emoji", "🎉") } writes {"t":"room.react","emoji":"🎉"}
     * to the socket.
     */
    private fun OtherPhone.send(t: String, f: JSONObject.() -> Unit = {}) = ws.send(JSONObject().put("t", t).apply(f).toString())
    /** The next frame of type [t] matching [ok] that the phone gets, while alice's app runs on. */
    private fun OtherPhone.await(t: String, ok: (JSONObject) -> Boolean = { true }): JSONObject {
        var got: JSONObject? = null
        // The inner loop drains queued frames and drops each one that doesn't match. When the
        // queue empties, break leaves got null and until polls again. Dropped frames are gone for
        // any later await.
        until(t) { while (got == null) got = (frames.poll() ?: break).takeIf { it.optString("t") == t && ok(it) }; got != null }
        return got!!
    }
    /**
     * Only room.person frames about Alice Moreau that pass ok count; updates about others and
     * earlier states of alice are consumed and skipped.
     */
    private fun OtherPhone.alice(ok: (JSONObject) -> Boolean) = await("room.person") { it.getJSONObject("person").let { p -> p.getString("name") == "Alice Moreau" && ok(p) } }
    /** Joins [room]; its own pid. */
    private fun OtherPhone.enter(room: Room): Long { send("room.join") { put("room", room.id).put("password", "") }; return await("room.joined").getJSONObject("me").getLong("pid") }

    /** Alice's room, made as the meetings tab makes one (an end-to-end room keeps its key on the phone). */
    private fun room(name: String, e2ee: Boolean = false): Room {
        // Signing in here is why peers must exist before room() is called.
        Stub.signIn("alice")
        // For an end-to-end room, a fresh Api.newVerifier() is stored under the room's id in the
        // prefs.
        return runBlocking { Api.createRoom(name, "", false, true, e2ee) }.also { if (e2ee) Api.prefs.roomKey(it.id, Api.newVerifier()) }
    }

    /** The meeting window that MainActivity.joinRoom starts for [room], at its lobby. */
    private fun open(room: Room) {
        // joinRoom does not open the window itself; the intent it starts is taken from the shadow
        // application's started activities below.
        Stub.launch().get().joinRoom(room)
        val i = shadowOf(app).nextStartedActivity
        assertEquals(MeetingActivity::class.java.name, i.component?.className)
        // The captured intent is handed to a real MeetingActivity, which setup() takes through
        // create, start and resume.
        window = Robolectric.buildActivity(MeetingActivity::class.java, i).setup()
        phone.waitFor("Join now")
    }

    /** From the lobby into the meeting, published to Janus. */
    private fun enter(room: Room) {
        open(room)
        phone.tap("Join now")
        // A remote description on the publishing connection means Janus answered alice's offer;
        // phase In alone does not show that.
        until("in the meeting") { Meetings.ui.value.phase == Meetings.Phase.In && Meetings.pubPc?.remoteDescription != null }
    }

    @Test fun theLobbyPreviewsTheCameraAndHandsOnMicCameraAndName() {
        open(room("Standup 1"))
        phone.waitFor("Camera preview")
        // The front camera's preview is kept so that the next wait can require a different object,
        // not just a non-null one.
        val front = Meetings.preview.value
        assertNotNull(front)
        phone.tap("Use back camera")
        until("the back camera's preview") { Meetings.preview.value.let { it != null && it !== front } }
        phone.tap("Camera")
        phone.waitFor("Camera off")
        until("the preview stopped") { Meetings.preview.value == null }
        phone.tap("Microphone")
        phone.onNode(hasSetTextAction() and hasText("Meeting name")).performTextReplacement("Standup 1 (renamed)")
        phone.tap("Join now")
        until("in the meeting") { Meetings.ui.value.phase == Meetings.Phase.In }
        // The name was edited and both the camera and the mic were toggled in the lobby, so the
        // meeting must start renamed with both off.
        Meetings.ui.value.let { assertEquals("Standup 1 (renamed)", it.roomName); assertFalse(it.camOn || it.micOn) }
    }

    @Test fun micCameraHandAndReactionsReachTheOthers() {
        val bob = peer("bob")
        val r = room("Standup 4")
        // Bob joins first, so he is already in the room to receive each room.person update that
        // alice's taps cause.
        bob.enter(r)
        enter(r)
        phone.tap("Mute")
        bob.alice { it.getBoolean("muted") }
        phone.tap("Camera off")
        bob.alice { !it.getBoolean("video") }
        phone.tap("Raise hand")
        bob.alice { it.getLong("hand") > 0 }
        phone.tap("React")
        phone.tap("👍")
        assertEquals("👍", bob.await("room.react").getString("emoji"))
        bob.send("room.react") { put("emoji", "🎉") }
        phone.waitFor("Bob Keller 🎉")
        phone.tap("Flip")
        // Flip and Earpiece are checked only in alice's own UI state, since nothing about them is
        // awaited on bob's socket.
        until("the back camera") { !Meetings.ui.value.frontCam }
        phone.tap("Earpiece")
        until("the earpiece") { !Meetings.ui.value.speaker }
    }

    @Test fun pushToTalkOpensTheMicOnlyWhileHeld() {
        val bob = peer("bob")
        val r = room("Standup 5")
        bob.enter(r)
        enter(r)
        phone.tap("Media")
        phone.tap("Push-to-talk")
        // Turning push-to-talk on must leave alice muted as bob sees her.
        bob.alice { it.getBoolean("muted") }
        phone.tap("Close")
        phone.onNode(hasText("Hold to talk")).performTouchInput { down(center) }
        // Holding the button must set both the talking flag and the enabled state of the audio
        // track; releasing it must clear both.
        until("talking") { Meetings.ui.value.me?.talking == true && Meetings.audioTrack!!.enabled() }
        phone.onNode(hasText("Hold to talk")).performTouchInput { up() }
        until("silent") { Meetings.ui.value.me?.talking == false && !Meetings.audioTrack!!.enabled() }
    }

    @Test fun chatGoesToAllAndToOneSealedInAnEncryptedRoom() {
        val bob = peer("bob")
        val r = room("Standup 6", e2ee = true)
        val bobPid = bob.enter(r)
        enter(r)
        phone.tap("Chat")
        phone.onNode(hasSetTextAction() and hasText("Message")).performTextReplacement("Hello everyone")
        phone.tap("Send")
        val all = bob.await("room.chat").getJSONObject("msg")
        // In the encrypted room the body bob receives must start with "e2e:" and must not contain
        // the typed text.
        assertTrue(all.getString("body").startsWith("e2e:") && "Hello" !in all.getString("body"))
        phone.waitFor("Hello everyone")
        phone.tap("To: Everyone")
        phone.tap("🔒 Bob Keller")
        phone.onNode(hasSetTextAction() and hasText("Message")).performTextReplacement("Just you")
        phone.tap("Send")
        // The private message's "to" field must be the pid that bob's enter() returned.
        assertEquals(bobPid, bob.await("room.chat").getJSONObject("msg").getLong("to"))
        phone.waitFor("Private to Bob Keller")
    }

    @Test fun thePeoplePanelShowsEveryoneAndTheHostMutesPromotesAndLocks() {
        val bob = peer("bob")
        val r = room("Standup 7")
        bob.enter(r)
        enter(r)
        phone.tap("People")
        // Two participants: alice and bob.
        phone.waitFor("Participants (2)")
        phone.tap("Bob Keller")
        phone.tap("Mute")
        bob.await("room.force-mute")
        phone.tap("Bob Keller")
        phone.tap("Make co-host")
        assertEquals("cohost", bob.await("room.promoted").getString("role"))
        phone.tap("Lock the meeting")
        assertTrue(bob.await("room.settings").getBoolean("locked"))
    }

    @Test fun aParticipantIsReported() {
        val bob = peer("bob")
        val r = room("Standup 8")
        bob.enter(r)
        enter(r)
        phone.tap("People")
        phone.tap("Bob Keller")
        phone.tap("Report")
        phone.tap("Spam or scam")
        phone.tap("Send report")
        // Reports are checked through the stub server's log line, which names the reporter, the
        // room id, the reported user and the reason.
        until("the report") { Stub.log.any { it.startsWith("report from alice in ${r.id}: bob (spam)") } }
    }

    @Test fun theScreenIsSharedAfterConsentAndStoppedByMeOrTheHost() {
        val bob = peer("bob")
        // Bob creates this room himself, so he is its host and can stop alice's share; alice signs
        // in afterwards because room() is not used.
        val r = Room.from(bob.post("/api/rooms", JSONObject().put("name", "Standup 9")).getJSONObject("room"))
        bob.enter(r)
        Stub.signIn("alice")
        enter(r)
        fun share() {
            phone.tap("Share screen")
            val consent = shadowOf(window.get()).nextStartedActivityForResult
            // Screen-capture consent is answered with RESULT_OK and an empty intent.
            shadowOf(window.get()).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
            bob.alice { it.getBoolean("sharing") }
        }
        share()
        bob.send("room.stop-share-of") { put("pid", Meetings.ui.value.me!!.pid) }
        until("the host stopped it") { !Meetings.ui.value.sharing }
        share()
        phone.tap("Stop sharing")
        bob.alice { !it.getBoolean("sharing") }
    }

    @Test fun notesAreSavedAndSeenByTheOthers() {
        val bob = peer("bob")
        val r = room("Standup 13")
        bob.enter(r)
        enter(r)
        phone.tap("Notes")
        phone.onNode(hasSetTextAction() and hasText("New note")).performTextReplacement("Send the deck")
        phone.tap("Add")
        assertTrue("Send the deck" in bob.await("room.notes").getString("notes"))
        // The notes are sent as a JSON array string of items with text, author and done flag,
        // which alice's panel must show as an unchecked line.
        bob.send("room.notes") { put("notes", "[{\"t\":\"Book the room\",\"who\":\"Bob Keller\",\"done\":false}]") }
        phone.waitFor("☐ Bob Keller — Book the room")
    }

    @Test fun qualityDataBatteryNoiseAndAudioOnly() {
        val r = room("Standup 14")
        enter(r)
        phone.tap("Media")
        phone.tap("360")
        until("sending 360p") { Meetings.ui.value.sending == 360 }
        phone.tap("Battery saver")
        phone.tap("Noise suppression")
        // After the two taps, battery saver must be on and noise suppression off in the prefs.
        assertTrue(Api.prefs.mBattery && !Api.prefs.mNoise)
        phone.tap("Low data")
        phone.tap("Audio only")
        until("audio only") { Meetings.ui.value.audioOnly && Meetings.ui.value.sending == 0 }
        phone.tap("Close")
        phone.tap("Turn video back on")
        // Leaving audio-only must bring back the 360p send chosen earlier.
        until("video again") { !Meetings.ui.value.audioOnly && Meetings.ui.value.sending == 360 }
    }

    @Test fun contactsAreInvitedFromTheMeeting() {
        val carol = peer("carol")
        val r = room("Standup 15")
        enter(r)
        phone.tap("Invite")
        phone.waitFor("Carol Nguyen")
        // The checkbox is found as a toggleable node that sits beside Carol's name.
        phone.onNode(isToggleable() and hasAnySibling(hasText("Carol Nguyen"))).performClick()
        phone.tap("Invite 1")
        assertEquals(r.id, carol.await("room.invited").getJSONObject("room").getString("id"))
    }
}
