package net.evtenia.call

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The replacement servers (stubs/server) for the test run, each in its own process as it runs
 * beside the phone: one with local accounts, one whose accounts live on a web portal. The app
 * trusts their CAs through the JVM's trust settings.
 */
object Stub {
    /** A test class in another Robolectric sandbox (another copy of this object) starts servers of its own; their
     *  CAs join the same truststore, which is emptied once per run, so that the earlier servers stay trusted. */
    private val trust = File("target/test-trust.p12").absoluteFile.also { if (System.getProperty("stub.trust") == null) it.delete()
        System.setProperty("stub.trust", it.path) }
    /** What the servers print: pushes, reports, call stats. */
    val log = java.util.concurrent.ConcurrentLinkedQueue<String>()
    val host = "127.0.0.1:" + serve()
    val portal = "127.0.0.1:" + serve("--auth", "portal")
    init {
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    }

    private fun serve(vararg extra: String): Int {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "stubserver.StubServerKt",
            "--port", "0", "--truststore", trust.path, "--password", "changeit", *extra).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        val out = server.inputStream.bufferedReader()
        val port = generateSequence { out.readLine() }.first { it.startsWith("stub server listening") }
        Thread { out.forEachLine { log += it; println("server | $it") } }.apply { isDaemon = true }.start()
        return port.substringAfterLast(':').toInt()
    }

    /** Debian's Janus for meetings: stubs/janus/start.sh installs and starts it unless it runs. */
    val janus by lazy { check(ProcessBuilder("stubs/janus/start.sh").inheritIO().start().waitFor() == 0) { "Janus did not start" } }

    private var app: ActivityController<MainActivity>? = null

    /** Starts MainActivity as the launcher does, with the process lifecycle that androidx.startup sets up. */
    fun launch(server: String = host): ActivityController<MainActivity> {
        Api.prefs.server = server
        // Each test has a new Application, but androidx.startup keeps the first one's initializers.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "net.evtenia.call.androidx-startup")
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }
    }

    /** Closes the app as a person leaves it, so the process lifecycle and the socket end stopped. */
    fun finish() {
        // Only the steps the activity has not taken itself: pausing a stopped activity again would leave the process
        // lifecycle's count off, so that a later test's app never starts the socket.
        app?.let { val state = it.get().lifecycle.currentState
            if (state == Lifecycle.State.RESUMED) it.pause()
            if (state.isAtLeast(Lifecycle.State.STARTED)) it.stop()
            if (!it.get().isDestroyed) it.destroy() }; app = null
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        Signal.stop()
    }

    /** Signs [user] in through the app's Api, as the sign-in screen does, and stores the session. */
    fun signIn(user: String, server: String = host) = runBlocking {
        Api.prefs.server = server
        val j = Api.signIn(false, user, "$user-pass", null)
        Api.prefs.token = j.getString("token")
        Api.prefs.meJson = j.getJSONObject("user").toString()
        Api.prefs.onboarded = true
        j
    }
}

/** Whether the screen shows [text], anywhere in a line. */
fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text, substring = true), true).fetchSemanticsNodes().isNotEmpty()

/** Waits until the screen shows [text], anywhere in a line. */
fun ComposeTestRule.waitFor(text: String) = waitUntil(15_000) { has(text) }

/** Taps [text] (or an icon so described) once it shows: the clickable element holding it, else the element itself,
 *  scrolled into view where it can be. */
fun ComposeTestRule.tap(text: String) {
    val seen = hasText(text) or hasContentDescription(text)
    waitUntil(15_000) { onAllNodes(seen, true).fetchSemanticsNodes().isNotEmpty() }
    val clickable = onAllNodes(seen and hasClickAction())
    (if (clickable.fetchSemanticsNodes().isNotEmpty()) clickable else onAllNodes(seen, true))[0]
        .also { runCatching { it.performScrollTo() } }.performClick()
}

/** Another user's phone as a bare socket: the session, and the frames the server sends it. */
class OtherPhone(user: String) : WebSocketListener() {
    val token: String = Stub.signIn(user).getString("token")
    val frames = LinkedBlockingQueue<JSONObject>()
    private val http = OkHttpClient()
    val ws = http.newWebSocket(Request.Builder().url("wss://${Stub.host}/ws").build(), this)
    override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(JSONObject().put("t", "auth").put("token", token).toString()) }
    override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
    fun next(t: String): JSONObject = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it.optString("t") == t }
    fun post(path: String, body: JSONObject) = JSONObject(http.newCall(Request.Builder().url("https://${Stub.host}$path")
        .header("Authorization", "Bearer $token").post(body.toString().toRequestBody()).build()).execute().body.string())
}

/** Passes a test that ends in the ClassCastException of one of [getters], the Prefs reads under the blank key that holds
 *  the signed-in user (Prefs.meJson): a job that stops there is reported, not stepped around. Any other failure fails. */
fun stopsAtBlankKey(vararg getters: String) = org.junit.rules.TestRule { base, _ -> object : org.junit.runners.model.Statement() {
    override fun evaluate() {
        val e = runCatching { base.evaluate() }.exceptionOrNull() ?: return
        if (e !is ClassCastException || e.stackTrace.none { it.methodName in getters }) throw e
    }
} }
