/*
 * Drives the meetings tab through its real controls in Robolectric against the stub server, then
 * checks the outcome through the app's Api and through raw HTTP calls made with another user's
 * token. Each test signs users in with Stub.signIn before Stub.launch starts MainActivity. The
 * last sign-in is the session the app runs as. Helpers wait by idling the looper, since toasts and
 * started activities show only once it runs. started consumes started intents one at a time, in
 * order.
 */
package net.evtenia.call

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The meetings tab, each job from its control through the app's classes to the stub server. */
@RunWith(RobolectricTestRunner::class)
class MeetingsTabTest {
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        // Reading Stub.host initialises the Stub object once for the class. That starts the stub
        // servers and points the JVM's truststore at their CAs before any test runs.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    /**
     * JUnit builds a new instance for each test, so this holds the zone from before the test body
     * could change it.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Restores the zone changed by the scheduling test, then closes the app so the next test
     * starts a fresh process lifecycle.
     */
    @After fun leave() { TimeZone.setDefault(zone); Stub.finish() }

    /**
     * Matches the editable node whose unmerged subtree holds the label text, so a field is found
     * by its label rather than by its content.
     */
    private fun field(label: String) = phone.onNode(hasSetTextAction() and hasAnyDescendant(hasText(label)), useUnmergedTree = true)
    private fun type(label: String, text: String) = field(label).performTextReplacement(text)
    /** Toasts and started activities come once the main looper runs: wait by idling. */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 100 ms, idling Compose on each pass, and fails with "not seen" after 15
        // seconds.
        while (!ok()) { check(System.currentTimeMillis() < end) { "not seen: $what" }; phone.waitForIdle(); Thread.sleep(100) }
    }
    private fun started(): Intent {
        var i: Intent? = null
        // nextStartedActivity returns and removes the oldest unread started intent, so each call
        // sees the next activity in order.
        until("an activity") { i = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity; i != null }
        return i!!
    }
    private fun toast(text: String) = until(text) { ShadowToast.getTextOfLatestToast() == text }
    /** Scrolls the tab's list to a room (rooms of the other tests stand before it). */
    private fun see(text: String) = phone.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text))
    /**
     * The first list from roomsAll is the user's own rooms, as the destructuring in the first test
     * shows.
     */
    private fun mine() = runBlocking { Api.roomsAll() }.first

    /** Another user's call to the stub server, with that user's token. */
    private fun call(token: String, method: String, path: String, body: JSONObject? = null) = JSONObject(OkHttpClient().newCall(
        Request.Builder().url("https://${Stub.host}$path").header("Authorization", "Bearer $token")
            .method(method, body?.toString()?.toRequestBody()).build()).execute().body.string())
    /**
     * A plain text search for the quoted id in the invited array's JSON, without parsing its
     * entries.
     */
    private fun invitedTo(token: String, id: String) = call(token, "GET", "/api/rooms").getJSONArray("invited").toString().contains("\"$id\"")

    @Test fun roomListsShowMyRoomsUpcomingInvitedAndRecent() {
        // Bob signs in first; Alice's later sign-in overwrites the stored session, so the launched
        // app runs as Alice.
        val bob = Stub.signIn("bob").getString("token")
        // Planned two hours ahead, in epoch seconds, with invitees, so it lands in the invited
        // list flagged as scheduled.
        val planned = call(bob, "POST", "/api/rooms", JSONObject().put("name", "Roadmap 1").put("tz", 60)
            .put("scheduledAt", System.currentTimeMillis() / 1000 + 7200).put("invitees", JSONArray(listOf(201)))).getJSONObject("room")
        val coffee = call(bob, "POST", "/api/rooms", JSONObject().put("name", "Coffee 1")).getJSONObject("room")
        Stub.signIn("alice")
        runBlocking { Api.createRoom("Desk 1", "", false, true, false) }
        Stub.launch()
        // The join frame goes over the app's socket, so the test first waits for Signal to report
        // Online; joining puts Coffee 1 among Alice's recent rooms.
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
        Signal.send(JSONObject().put("t", "room.join").put("room", coffee.getString("id")))
        phone.tap("Meetings")
        phone.waitFor("Group video meetings")
        // see throws while a room is not yet listed, so each room is retried until the list has
        // loaded it.
        listOf("Roadmap 1", "Desk 1", "Coffee 1").forEach { until(it) { runCatching { see(it) }.isSuccess } }
        val (rooms, recent, invited) = runBlocking { Api.roomsAll() }
        assertTrue(rooms.any { it.name == "Desk 1" } && recent.any { it.id == coffee.getString("id") })
        assertTrue(invited.single { it.id == planned.getString("id") }.scheduled)
    }

    @Test fun meetNowMakesARoomAndOpensTheMeeting() {
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("Meetings")
        phone.tap("Meet now")
        val i = started()
        assertEquals(MeetingActivity::class.java.name, i.component?.className)
        val id = i.getStringExtra("room")!!
        // Four to 41 characters of lowercase letters, digits and hyphens.
        assertTrue(id.matches(Regex("[a-z0-9-]{4,41}")))
        // The room is named after the signed-in user's display name.
        assertEquals("Alice Moreau's meeting", mine().single { it.id == id }.name)
    }

    @Test fun aNewRoomKeepsItsKeyOnThePhoneAndInItsLink() {
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("Meetings")
        phone.tap("New room")
        type("Topic", "Board 3")
        type("Meeting password (optional)", "s3cret")
        phone.tap("Waiting room")
        phone.tap("End-to-end encrypted")
        phone.tap("Create & share")
        phone.waitFor("You're invited to a meeting")
        val room = mine().single { it.name == "Board 3" }
        assertTrue(room.password && room.waiting && room.e2ee)
        // The key is stored locally under the room id and must be 43 characters long.
        val key = Api.prefs.roomKey(room.id)
        assertEquals(43, key.length)
        // The shared link carries that same key after #k=, in its fragment.
        phone.waitFor("/r/${room.id}#k=$key")
    }

    @Test fun schedulingSendsTimeRepeatAndInvitees() {
        val bob = Stub.signIn("bob").getString("token")
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("Meetings")
        // Behind UTC, the date picker's UTC midnight is the evening before in the phone's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        phone.tap("Schedule")
        // The format is built after the zone change, so it labels the date one hour from now in
        // New York time, which is the day the picker shows.
        phone.tap(SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault()).format(Date(System.currentTimeMillis() + 3_600_000)))
        phone.tap("OK")
        phone.waitForIdle()
        assertFalse(phone.has("This time is in the past"))
        type("Topic", "Review 4")
        phone.tap("Does not repeat")
        phone.tap("Every week")
        phone.tap("Bob Keller")
        phone.tap("Create meeting")
        phone.waitFor("When:")
        // Bob is the one contact picked above.
        toast("Invitation sent to 1 contact")
        val room = mine().single { it.name == "Review 4" }
        // nextAt is in seconds, like the epoch seconds it is compared to.
        assertTrue(room.scheduled && room.nextAt > System.currentTimeMillis() / 1000)
        assertEquals("weekly", room.recurrence)
        // Bob's own room list confirms the server recorded him as invited.
        assertTrue(invitedTo(bob, room.id))
    }

    @Test fun anInvitationGoesBySmsAndToContactsInTheApp() {
        val bob = Stub.signIn("bob").getString("token")
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("Meetings")
        phone.tap("New room")
        type("Topic", "Share 5")
        phone.tap("Create & share")
        phone.tap("SMS")
        val sms = started()
        val id = mine().single { it.name == "Share 5" }.id
        // The address names no recipient; only the body carries the room's link.
        assertEquals("smsto:", sms.data.toString())
        assertTrue(sms.getStringExtra("sms_body")!!.contains("/r/$id"))
        // The in-app route: Bob is picked among the contacts, and the button counts the selection.
        phone.tap("AlphaCall")
        phone.tap("Bob Keller")
        phone.tap("Invite (1)")
        toast("Invitation sent to 1 contact")
        assertTrue(invitedTo(bob, id))
    }

    @Test fun joiningByCodeOrLinkLooksTheRoomUpAndKeepsTheKey() {
        val bob = Stub.signIn("bob").getString("token")
        // Bob's room has a password and end-to-end encryption, so joining it must pass the
        // password flag.
        val room = call(bob, "POST", "/api/rooms", JSONObject().put("name", "Clinic 6").put("password", "pw").put("e2ee", true)).getJSONObject("room")
        val id = room.getString("id")
        Stub.signIn("alice")
        runBlocking { Api.createRoom("Desk 6", "", false, true, false) }
        val app = Stub.launch()
        phone.tap("Meetings")
        // Go with no code enters no room (the first activity started below must be the code's).
        until("Desk 6") { runCatching { see("Desk 6") }.isSuccess }
        field("Enter a code or meeting link").performImeAction()
        type("Enter a code or meeting link", "nosuchroom")
        phone.tap("Join")
        toast("No such meeting.")
        // The code is typed in upper case and must still resolve to Bob's lowercase id.
        type("Enter a code or meeting link", id.uppercase())
        phone.tap("Join")
        started().let { assertEquals(id, it.getStringExtra("room")); assertTrue(it.getBooleanExtra("password", false)) }
        // The link opened from outside the app: its key stays on the phone.
        val key = "A".repeat(43)
        // newIntent delivers the VIEW intent to the running MainActivity, as Android does for a
        // link opened while the app is open.
        app.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(room.getString("url") + "#k=" + key)))
        assertEquals(id, started().getStringExtra("room"))
        assertEquals(key, Api.prefs.roomKey(id))
    }

    @Test fun deletingARoomReloadsTheList() {
        Stub.signIn("alice")
        val room = runBlocking { Api.createRoom("Scrap 8", "", false, true, false) }
        Stub.launch()
        phone.tap("Meetings")
        until("Scrap 8") { runCatching { see("Scrap 8") }.isSuccess }
        // Each room's delete icon is described with the room's name, so this hits the right row.
        phone.onNode(hasContentDescription("Delete Scrap 8")).performClick()
        phone.tap("Delete")
        // The row disappears only once the list has reloaded after the deletion.
        phone.waitUntil(10_000) { !phone.has("Scrap 8") }
        assertTrue(mine().none { it.id == room.id })
    }
}
