package net.evtenia.call

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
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
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    @After fun leave() = Stub.finish()

    private fun has(text: String) = phone.onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = phone.waitUntil(15_000) { has(text) }
    private fun tap(text: String) {
        waitFor(text)
        val clickable = phone.onAllNodes(hasText(text) and hasClickAction())
        (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else phone.onAllNodes(hasText(text), true))[0].performClick()
    }
    private fun count(text: String) = phone.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size
    private fun startedActivity() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity

    @Test fun recentsListFilterAndMissedCallsSeen() {
        Stub.signIn("alice")
        Stub.launch()
        waitFor("Bob Keller")
        assertEquals(3, count("Keller") + count("Nguyen"))
        // Opening Recents with a missed call marks the calls seen on the server.
        phone.waitUntil(10_000) { runBlocking { Api.me() }.optInt("missed") == 0 }
        tap("Missed")
        phone.waitUntil(10_000) { count("Nguyen") == 0 }
        assertEquals(1, count("Keller"))
        phone.onAllNodes(hasText("Bob Keller"))[0].performClick()
        assertEquals("audio", startedActivity().getStringExtra("media"))
    }

    @Test fun deletingACallRecordReloadsTheList() {
        Stub.signIn("carol")
        Stub.launch()
        waitFor("Alice Moreau")
        phone.onAllNodes(hasText("Alice Moreau"))[0].performTouchInput { longClick() }
        tap("Delete")
        waitFor("No calls yet")
        assertEquals(0, runBlocking { Api.calls() }.size)
    }




    @Test fun chatsTabShowsLastMessageAndUnread() {
        Stub.signIn("bob")
        runBlocking { Api.sendMessage(203, "Lunch at one?") }
        Stub.signIn("carol")
        Stub.launch()
        tap("Chats")
        waitFor("Lunch at one?")
        assertEquals(true, has("Bob Keller"))
    }
    @Test fun newCallSheetListsPeopleAndOpensTheKeypad() {
        Stub.signIn("bob")
        Stub.launch()

        tap("New call")
        waitFor("Carol Nguyen")
        phone.onNode(hasContentDescription("Keypad")).performClick()
        tap("7")
        phone.onNode(hasContentDescription("Delete digit")).assertExists()
    }

    @Test fun dialingANumberRingsTheDeskPhone() {
        Stub.signIn("alice")
        Stub.launch()
        tap("New call")
        phone.onNode(hasContentDescription("Keypad")).performClick()
        "5550100".forEach { tap(it.toString()) }
        tap("Call")
        val until = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < until) { phone.waitForIdle(); Thread.sleep(100) }
        assertEquals("Your desk phone (ext 201) is ringing — pick it up to reach Front desk.", ShadowToast.getTextOfLatestToast())
    }

}
