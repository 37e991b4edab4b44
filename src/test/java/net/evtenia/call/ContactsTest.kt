/*
 * Drives the contacts tab under Robolectric against the stub server: favourites, presence that
 * follows bob's socket, server search, adding a user, and the contact sheet's favourite, call,
 * message and remove actions. The helpers tap by text or content description and read what the
 * sheet started from the application's started-activity queue; each read takes one entry. Each
 * test signs a user in, launches the app through Stub, and checks the UI against Api results
 * fetched in the test.
 */
package net.evtenia.call

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        // Reading Stub.host once makes its getter run before any test in the class.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    /**
     * Stub.finish runs after every test.
     */
    @After fun leave() = Stub.finish()

    /**
     * Matches visible text or content description on clickable nodes only, waits up to ten seconds
     * and clicks the first match.
     */
    private fun tap(text: String) = ((hasText(text) or hasContentDescription(text)) and hasClickAction()).let { seen ->
        phone.waitUntil(10_000) { phone.onAllNodes(seen).fetchSemanticsNodes().isNotEmpty() }
        phone.onAllNodes(seen)[0].performClick()
    }
    /**
     * Exact text only, so a header that merely contains the text is not counted.
     */
    private fun count(text: String) = phone.onAllNodes(hasText(text)).fetchSemanticsNodes().size
    /**
     * Pops the next started activity, so each call reads a newer launch.
     */
    private fun started() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
    /**
     * Needs exactly one text field on screen.
     */
    private fun search(text: String) = phone.onNode(hasSetTextAction()).performTextReplacement(text)
    /** Opens [name]'s sheet and picks [action] in it. */
    private fun sheet(name: String, action: String) { tap(name); tap(action) }
    /** The presence that the app hands a chat it opens on [name], once the app has had the news. */
    private fun presenceOf(name: String): String? {
        // Gives socket news half a second of real time to reach the app, then lets Compose settle.
        Thread.sleep(500); phone.waitForIdle()
        sheet(name, "Message")
        // Null if the started intent has no presence extra.
        return started().getStringExtra("presence")
    }

    @Test fun favouritesComeFirstAndPresenceFollowsTheSocket() {
        val bob = OtherPhone("bob")
        bob.next("hello")
        Stub.signIn("alice")
        Stub.launch()
        tap("Contacts")
        // The header must show as many contacts as the server returns.
        phone.waitFor("All contacts · ${runBlocking { Api.contacts() }.size}")
        // Bob is a favourite: first under Favourites, then in the list again.
        assertEquals(2, count("Bob Keller"))
        assertEquals("online", presenceOf("Bob Keller"))
        bob.ws.close(1000, null)
        // After bob's socket closes, waits until the server reports him offline before asking the
        // app.
        phone.waitUntil(10_000) { runBlocking { Api.contacts() }.first { it.id == 202L }.presence == "offline" }
        assertEquals("offline", presenceOf("Bob Keller"))
    }

    @Test fun searchAddAndTheContactSheetReachTheRightUser() {
        Stub.signIn("erin")
        Stub.launch()
        tap("Contacts")
        search("a")
        // Moves the Compose clock on a second so a delayed search can run; a single letter brings
        // no server results.
        phone.mainClock.advanceTimeBy(1_000)
        phone.waitForIdle()
        assertEquals(0, count("On this server"))
        search("al")
        tap("Add Alice Moreau")
        // erin's contacts must become exactly alice, 201.
        phone.waitUntil(10_000) { runBlocking { Api.contacts() }.map { it.id } == listOf(201L) }
        tap("Clear search")
        phone.waitFor("All contacts · 1")

        sheet("Alice Moreau", "Add to favourites")
        phone.waitFor("Favourites")
        assertEquals(true, runBlocking { Api.contacts() }.single().favorite)
        sheet("Alice Moreau", "Remove from favourites")
        phone.waitUntil(10_000) { count("Favourites") == 0 }
        assertEquals(false, runBlocking { Api.contacts() }.single().favorite)

        sheet("Alice Moreau", "Video")
        // Video starts a call to 201 with media video.
        started().let { assertEquals(201L, it.getLongExtra("dial", 0)); assertEquals("video", it.getStringExtra("media")) }
        sheet("Alice Moreau", "Message")
        assertEquals(201L, started().getLongExtra("uid", 0))
        sheet("Alice Moreau", "Remove contact")
        phone.waitUntil(10_000) { runBlocking { Api.contacts() }.isEmpty() }
    }
}
