/*
 * Drives the account flows end to end under Robolectric: each test taps and types through the
 * Compose UI of MainActivity while Stub serves the server side. A test either walks from Welcome
 * to the sign-in form through toSignIn, or signs in through Stub.signIn and launches the app
 * already signed in. It then checks both the screen and what Api.prefs holds. The helpers find
 * nodes by their visible text, so a changed label breaks them. Stub.finish runs after every test.
 */
package net.evtenia.call

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import org.robolectric.android.controller.ActivityController
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The empty rule starts no activity itself; Stub.launch starts MainActivity, and the rule then
     * finds its Compose content.
     */
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        // Reading Stub.host runs the Stub object's initialization once, before any test in the
        // class.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    @After fun leave() = Stub.finish()

    /**
     * Only the first clickable match in tree order is tapped, and indexing fails the test when no
     * match exists.
     */
    private fun tap(text: String) = phone.onAllNodes(hasText(text) and hasClickAction())[0].performClick()

    /**
     * The label is a child of the field, so the search uses the unmerged tree. Replacement
     * overwrites any text already there, which lets a second call replace a wrong password.
     */
    private fun type(label: String, text: String) =
        phone.onNode(hasSetTextAction() and hasAnyDescendant(hasText(label)), useUnmergedTree = true).performTextReplacement(text)

    /** From Welcome to the sign-in form of [server], as a person does it. */
    private fun toSignIn(server: String): ActivityController<MainActivity> {
        val app = Stub.launch(server)
        tap("I already have an account")
        type("Server address", server)
        tap("Check server")
        // The server check runs asynchronously, so the test waits for Continue to appear before
        // tapping it.
        phone.waitFor("Continue")
        tap("Continue")
        phone.waitFor("Step 2 of 3")
        return app
    }

    @Test fun passwordSignInShowsTheServersErrorThenSignsIn() {
        toSignIn(Stub.host)
        type("Username", "alice"); type("Password", "wrong")
        tap("Sign in")
        // The first, wrong password must show the server's message and leave the form open for
        // another attempt.
        phone.waitFor("Wrong username or password.")
        type("Password", "alice-pass")
        tap("Sign in")
        // Stay reachable follows a successful sign-in; the stored profile and the online signal
        // then show that the session was kept.
        phone.waitFor("Stay reachable")
        assertEquals("alice", Me.from(org.json.JSONObject(Api.prefs.meJson)).username)
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
    }

    @Test fun portalSignInAsksForTheCodeOnASecondSubmit() {
        toSignIn(Stub.portal)
        type("E-mail", "dana@portal.example"); type("Password", "dana-pass")
        tap("Sign in")
        phone.waitFor("One-time code")
        // No token is stored after the first submit, so sign-in is not complete until the code is
        // sent.
        assertTrue(Api.prefs.token.isEmpty())
        type("One-time code", "482913")
        tap("Sign in")
        phone.waitFor("Stay reachable")
    }

    @Test fun browserSignInReturnsToTheAppWithACode() {
        val app = toSignIn(Stub.portal)
        tap("Sign in with the browser")
        phone.waitForIdle()
        // The browser: the portal page, the form posted, and the redirect back to the app.
        val page = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data.toString()
        val form = FormBody.Builder().add("email", "dana@portal.example").add("password", "dana-pass").add("code", "482913").build()
        // Redirects are turned off so the Location header, which holds the app's return address,
        // is read rather than followed. A missing header fails the test.
        val back = Api.http.newBuilder().followRedirects(false).build()
            .newCall(Request.Builder().url(page).post(form).build()).execute().use { it.header("Location")!! }
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(app.get(), Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        phone.waitFor("Stay reachable")
        assertEquals("Dana Weiss", Me.from(org.json.JSONObject(Api.prefs.meJson)).display)
    }

    @Test fun permissionsThenReadyFinishOnboarding() {
        val app = toSignIn(Stub.host)
        type("Username", "carol"); type("Password", "carol-pass")
        tap("Sign in")
        phone.waitFor("Stay reachable")
        // Index 1 picks the second clickable Allow on the screen.
        phone.onAllNodes(hasText("Allow") and hasClickAction())[1].performClick()
        shadowOf(app.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val asked = shadowOf(app.get()).lastRequestedPermission
        // IntArray(2) is all zeros, which is PERMISSION_GRANTED, so both requested permissions are
        // reported as granted.
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        phone.waitFor("Allowed")
        tap("Continue")
        phone.waitFor("You're all set")
        tap("Start calling")
        phone.waitFor("Recents")
        assertTrue(Api.prefs.onboarded)
        // The account's contacts were loaded after signing in.
        phone.onAllNodes(hasText("New call"), true)[0].performClick()
        phone.waitFor("Bob Keller")
    }

    @Test fun pushRegistrationWithoutFirebaseSendsNothing() {
        Stub.signIn("bob")
        runBlocking { Push.register(ApplicationProvider.getApplicationContext(), true) }
        assertEquals("", Api.prefs.pushSent)
    }

    @Test fun signOutEndsTheSessionAndShowsWelcome() {
        Stub.signIn("bob")
        val token = Api.prefs.token
        Stub.launch()
        phone.waitFor("Recents")
        tap("Profile")
        tap("Sign out")
        // The first tap opens a confirmation, and the second clickable Sign out confirms it.
        phone.onAllNodes(hasText("Sign out") and hasClickAction())[1].performClick()
        phone.waitFor("Get started")
        assertEquals("", Api.prefs.token)
        // Putting the old token back shows that the server now rejects it, so sign-out ended the
        // session on the server and not only on the phone.
        Api.prefs.token = token
        assertTrue(runCatching { runBlocking { Api.me() } }.exceptionOrNull() is ApiError)
    }

    @Test fun foregroundConnectsAndBackgroundDisconnectsAfterTwentySeconds() {
        Stub.signIn("carol")
        val app = Stub.launch()
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
        // After 1 s the process lifecycle has dropped to CREATED while the socket stays up.
        // Another 20 s of looper time, 21 s after stopping, takes it offline.
        app.pause().stop()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(Lifecycle.State.CREATED, ProcessLifecycleOwner.get().lifecycle.currentState)
        assertEquals(Signal.State.Online, Signal.state.value)
        ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals(Signal.State.Offline, Signal.state.value)
    }

    @Test fun endedSessionSignsThePhoneOut() {
        Stub.signIn("alice")
        Stub.launch()
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
        // Another device of alice's ends this phone's session.
        Stub.signIn("alice")
        // Api now uses the newer session's token, so every session not marked current is ended,
        // including the one the launched app holds.
        runBlocking { Api.sessions().filter { !it.current }.forEach { Api.endSession(it.id) } }
        phone.waitFor("Your session ended")
        assertEquals("", Api.prefs.token)
    }

    @Test fun profileSetsPresenceAndGender() {
        Stub.signIn("carol")
        Stub.launch()
        phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online }
        tap("Profile")
        tap("Away")
        // The assertion runs inside runCatching so that waitUntil keeps polling until Away is
        // selected, instead of failing on the first check.
        phone.waitUntil(10_000) { runCatching { phone.onNodeWithText("Away").assertIsSelected() }.isSuccess }
        tap("Gender")
        tap("Female")
        // Both the locally stored profile and the server's copy must show the new gender.
        phone.waitUntil(10_000) { Me.from(org.json.JSONObject(Api.prefs.meJson)).gender == "female" }
        assertEquals("female", runBlocking { Api.me() }.getJSONObject("user").getString("gender"))
    }

    @Test fun signedInDevicesListsAndEndsAnotherSession() {
        Stub.signIn("bob")
        Stub.signIn("bob")
        Stub.launch()
        tap("Profile")
        tap("Signed-in devices")
        phone.waitFor("This phone")
        val ends = { phone.onAllNodes(hasText("End") and hasClickAction()).fetchSemanticsNodes().size }
        val before = ends()
        // This phone's own row has no End button, so with 3 sessions on the server, 2 End buttons
        // show.
        assertEquals(runBlocking { Api.sessions() }.size - 1, before)
        tap("End")
        phone.waitUntil(10_000) { ends() == before - 1 }
        // After one session is ended, the server count equals the earlier button count: for
        // example, 3 sessions and 2 buttons become 2 sessions.
        assertEquals(before, runBlocking { Api.sessions() }.size)
    }
}
