/*
 * Walks the welcome screens of a signed-out app. One test opens the tour and goes back. The other
 * runs the server check, which rejects a malformed address, accepts the stub server and saves it
 * on Continue. Before each test Stub.launch starts MainActivity, and after it Stub.finish closes
 * it, so every test begins on the welcome screen.
 */
package net.evtenia.call

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import org.junit.Before
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    @After fun leave() = Stub.finish()

    @Before fun start() { Stub.launch() }

    private fun field(label: String) =
        phone.onNode(hasSetTextAction() and hasAnyDescendant(hasText(label)), useUnmergedTree = true)

    @Test fun welcomeOpensTheTourAndBackReturns() {
        phone.onNodeWithText("Get started").performClick()
        phone.onNodeWithText("VIDEO & VOICE").assertExists()
        Espresso.pressBack()
        phone.onNodeWithText("I already have an account").assertExists()
    }

    @Test fun serverCheckRejectsANonHostThenAcceptsTheServer() {
        phone.onNodeWithText("I already have an account").performClick()
        field("Server address").performTextReplacement("not a host")
        phone.onNodeWithText("Check server").performClick()
        // The error is matched as a substring of a longer message.
        phone.onNodeWithText("That is not a server address", substring = true).assertExists()
        field("Server address").performTextReplacement(Stub.host)
        phone.onNodeWithText("Check server").performClick()
        // The check reached the server, whose name then shows along with its features.
        phone.waitFor("Stub server")
        phone.onNodeWithText("Phone line & voicemail").assertExists()
        phone.onNodeWithText("Continue").performClick()
        phone.waitFor("Sign in")
        // Continue saved the checked address as the app's server.
        assert(Api.prefs.server == Stub.host)
    }
}
