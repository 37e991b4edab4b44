/*
 * Drives the home screen's Recents, Chats and New call parts under Robolectric against the stub
 * server. It checks the rows shown against Api results and the extras of the activities the app
 * starts. Incoming calls and meeting invitations come from bob, through OtherPhone's socket and
 * HTTP calls, while the app runs as alice. Each test signs in, launches the app through Stub and
 * ends with Stub.finish.
 */
package net.evtenia.call

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        // Reading Stub.host once makes its getter run before any test in the class.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    @After fun leave() = Stub.finish()

    /**
     * Substring match, so Keller counts every row that shows that surname.
     */
    private fun count(text: String) = phone.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    /**
     * Pops the next started activity from the application.
     */
    private fun startedActivity() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test fun recentsListFilterAndMissedCallsSeen() {
        Stub.signIn("alice")
        Stub.launch()
        phone.waitFor("Bob Keller")
        val rows = runBlocking { Api.calls() }
        // Every call row names a Keller or a Nguyen, so the two counts add up to the server's
        // rows.
        assertEquals(rows.size, count("Keller") + count("Nguyen"))
        // Opening Recents with a missed call marks the calls seen on the server.
        phone.waitUntil(10_000) { runBlocking { Api.me() }.optInt("missed") == 0 }
        // The Missed filter leaves only missed calls, and all of them must be with a Keller.
        phone.tap("Missed")
        phone.waitUntil(10_000) { count("Nguyen") == 0 }
        assertEquals(rows.count { it.missed }, count("Keller"))
        phone.onAllNodes(hasText("Bob Keller"))[0].performClick()
        // Tapping a row calls back with audio.
        assertEquals("audio", startedActivity().getStringExtra("media"))
    }

    @Test fun deletingACallRecordReloadsTheList() {
        Stub.signIn("carol")
        Stub.launch()
        phone.waitFor("Alice Moreau")
        // Removes carol's only call record through its long-press menu.
        phone.onAllNodes(hasText("Alice Moreau"))[0].performTouchInput { longClick() }
        phone.tap("Delete")
        phone.waitFor("No calls yet")
        assertEquals(0, runBlocking { Api.calls() }.size)
    }


    @Test fun chatsTabShowsLastMessageAndUnread() {
        Stub.signIn("bob")
        // Bob writes to user 203 before carol signs in, and carol's chat list then shows the
        // message.
        runBlocking { Api.sendMessage(203, "Lunch at one?") }
        Stub.signIn("carol")
        Stub.launch()
        phone.tap("Chats")
        phone.waitFor("Lunch at one?")
        phone.tap("Bob Keller")
        // The chat opens on bob, 202.
        assertEquals(202L, startedActivity().getLongExtra("uid", 0))
    }
    @Test fun newCallSheetListsPeopleAndOpensTheKeypad() {
        Stub.signIn("bob")
        Stub.launch()

        phone.tap("New call")
        phone.waitFor("Carol Nguyen")
        // Switches the sheet to the keypad; typing a digit makes the Delete digit control appear.
        phone.onNode(hasContentDescription("Keypad")).performClick()
        phone.tap("7")
        phone.onNode(hasContentDescription("Delete digit")).assertExists()
    }

    @Test fun aCancelledCallRingsThenShowsAsMissed() {
        val bob = OtherPhone("bob")
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("Chats")
        bob.next("hello")
        // Bob invites alice, 201, to an audio call; the server answers him with call.ringing and a
        // callId.
        bob.ws.send(JSONObject().put("t", "call.invite").put("to", "201").put("media", "audio").put("sdp", "v=0").put("ref", "d1").toString())
        val callId = bob.next("call.ringing").getString("callId")
        // The app must show the incoming call from Bob Keller before bob cancels it.
        phone.waitUntil(10_000) { Calls.ui.value.phase == Calls.Phase.Incoming && Calls.ui.value.peerName == "Bob Keller" }
        bob.ws.send(JSONObject().put("t", "call.cancel").put("callId", callId).toString())
        // The cancelled call shows as one missed call; after the tap, three rows mention Keller.
        phone.tap("1 missed")
        phone.waitUntil(10_000) { count("Keller") == 3 }
        // Waits until Calls is no longer busy, so the next test starts idle.
        phone.waitUntil(5_000) { !Calls.busy }
        bob.ws.close(1000, null)
    }

    @Test fun aMeetingInvitationShowsABannerThatOpensTheRoom() {
        val bob = OtherPhone("bob")
        Stub.signIn("alice")
        Stub.launch()
        phone.waitFor("Bob Keller")
        // The invitation reaches the app over the signalling socket, so alice must be online
        // first.
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
        bob.next("hello")
        val room = bob.post("/api/rooms", JSONObject().put("name", "Standup")).getJSONObject("room")
        // The server must report exactly one user invited.
        assertEquals(1, bob.post("/api/rooms/${room.getString("id")}/invite", JSONObject().put("users", JSONArray(listOf(201)))).getInt("invited"))
        phone.waitFor("Bob Keller invites you to \u201cStandup\u201d")
        phone.tap("Open")
        assertEquals(room.getString("id"), startedActivity().getStringExtra("room"))
        // Opening the room removes the banner.
        phone.waitUntil(5_000) { !phone.has("invites you") }
        bob.ws.close(1000, null)
    }

    @Test fun dialingANumberRingsTheDeskPhoneAndAnExtensionCallsItsUser() {
        Stub.signIn("alice")
        Stub.launch()
        phone.tap("New call")
        phone.onNode(hasContentDescription("Keypad")).performClick()
        "5550100".forEach { phone.tap(it.toString()) }
        phone.tap("Call")
        val until = System.currentTimeMillis() + 10_000
        // Polls the shadow toast list in real time for up to ten seconds, letting Compose idle on
        // each round.
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < until) { phone.waitForIdle(); Thread.sleep(100) }
        // A number that belongs to no user rings alice's desk phone, extension 201, instead.
        assertEquals("Your desk phone (ext 201) is ringing — pick it up to reach Front desk.", ShadowToast.getTextOfLatestToast())
        // An extension that a user has is an in-app call to that user.
        phone.tap("New call")
        phone.onNode(hasContentDescription("Keypad")).performClick()
        "203".forEach { phone.tap(it.toString()) }
        phone.tap("Call")
        // Waits until an activity has been started, peeking so the next line can still pop it.
        phone.waitUntil(10_000) { phone.waitForIdle(); shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity() != null }
        assertEquals(203L, startedActivity().getLongExtra("dial", 0))
    }

}
