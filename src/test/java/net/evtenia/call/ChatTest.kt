/*
 * Drives alice's chat screens under Robolectric against the stub server, while bob talks to the
 * same server through his own OkHttp socket and HTTP client, then checks what each side sees. Each
 * test signs alice in and opens activities through launch, so leave can tear them down newest
 * first. Bob's frames are read through Peer.next, or through Peer.await when the app's main thread
 * has to keep running. The rule chain wraps the Compose rule and, for tests that set stopsAt, lets
 * a ClassCastException from the named method pass and fails any other ending. Downloads stands in
 * for the media store when the file viewer saves to Downloads.
 */
package net.evtenia.call

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.getOrNull
import androidx.core.app.RemoteInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Chat: alice's app against the stub server, bob as a bare socket. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * createEmptyComposeRule starts no activity: the tests launch their own, and the rule only
     * finds and drives whatever composition is on screen. It is registered through the outer rule
     * below, not on its own.
     */
    private val phone = createEmptyComposeRule()
    /** Set by a test whose job stops where the app reads a blank Prefs key: the test must end in that read's ClassCastException. */
    private var stopsAt: String? = null
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ -> object : Statement() {
        override fun evaluate() {
            // Runs the rest of the chain and keeps any throwable instead of letting it escape.
            val e = runCatching { base.evaluate() }.exceptionOrNull()
            // With no stopsAt the outcome passes through unchanged: a throwable is rethrown,
            // otherwise the test passes.
            val where = stopsAt ?: return e?.let { throw it } ?: Unit
            // With stopsAt set, only a ClassCastException with a stack frame of that method name
            // passes. A test that finishes without throwing also fails, because a null e is not a
            // ClassCastException. For example, with stopsAt = "getNVibrate", a ClassCastException
            // thrown from getNInApp fails with that exception as the cause.
            if (e !is ClassCastException || e.stackTrace.none { it.methodName == where }) throw AssertionError("expected to stop in $where", e)
        }
    } }.around(phone)
    /**
     * Read on each use, so it is the application of the test now running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Controllers of every activity that launch started, for leave to destroy.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    companion object {
        // Reading Stub.host once makes its getter run before any test in the class.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    @After fun leave() {
        // FileProvider keeps the roots it found per authority; each test has its own data directory.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Newest first, so an activity goes down before the one it was started from; ones already
        // destroyed are skipped.
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        // Lets the main looper run the work the teardown queued, for at most one second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Stops the app's signalling so no connection carries over into the next test.
        Signal.stop()
        // Closes every peer socket with the normal-closure code 1000, including sockets a test
        // already closed itself.
        peers.forEach { it.ws.close(1000, null) }
    }

    /**
     * Filled by Peer's init, so every Peer a test builds is closed in leave.
     */
    private val peers = ArrayList<Peer>()

    /** Bob's phone as a bare socket, signed in without touching the app's prefs; closed after the test. */
    private inner class Peer(user: String) : WebSocketListener() {
        init { peers += this }
        private val http = OkHttpClient()
        // Logs in over HTTP with the password user + "-pass" and passes no token of its own;
        // getString throws if the reply has no token.
        val token: String = call("POST", "/api/auth/login", JSONObject().put("username", user).put("password", "$user-pass"), "")
            .getString("token")
        // Declared before ws, so the queue exists by the time the listener can deliver a frame.
        val frames = LinkedBlockingQueue<JSONObject>()
        // Property initializers run in order, so token is set before the handshake's onOpen sends
        // it in the auth frame.
        val ws = http.newWebSocket(Request.Builder().url("wss://${Stub.host}/ws").build(), this)
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(JSONObject().put("t", "auth").put("token", token).toString()) }
        // Every text frame is queued as JSON, whatever its type; next and await take from this
        // queue.
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        // Blocks up to 30 seconds per frame and drops each frame of another type on the way. If
        // one wait times out, the sequence ends and first throws NoSuchElementException. Waiting
        // for "chat.status" while a "chat.msg" is queued discards that message.
        fun next(t: String): JSONObject = generateSequence { frames.poll(30, TimeUnit.SECONDS) }.first { it.optString("t") == t }
        fun send(j: JSONObject) = ws.send(j.toString())
        // A null body sends the method with no body, as the GET and DELETE calls here do; the
        // reply is always parsed as a JSON object.
        fun call(method: String, path: String, body: JSONObject? = null, auth: String = token): JSONObject =
            JSONObject(http.newCall(Request.Builder().url("https://${Stub.host}$path").header("Authorization", "Bearer $auth")
                .method(method, body?.toString()?.toRequestBody()).build()).execute().body.string())
        /** Sends alice (201) a message over the socket and returns it as the server stored it. */
        fun say(body: String, file: String = ""): JSONObject {
            // Every say uses tmp "b1", which comes back as ack on the chat.msg that carries the
            // stored message.
            send(JSONObject().put("t", "chat.send").put("to", 201).put("body", body).put("tmp", "b1").put("file", file))
            // Frames of other types, and chat.msg frames without ack "b1", are dropped along the
            // way.
            return generateSequence { next("chat.msg") }.first { it.optString("ack") == "b1" }.getJSONObject("msg")
        }
        // Posts the raw bytes with the given content type to /api/files, addressed to 201, and
        // returns the id from the reply's file object; say then attaches it.
        fun upload(name: String, mime: String, bytes: ByteArray): String = JSONObject(http.newCall(Request.Builder()
            .url("https://${Stub.host}/api/files?to=201&name=$name").header("Authorization", "Bearer $token")
            .post(bytes.toRequestBody(mime.toMediaType())).build()).execute().body.string())
            .getJSONObject("file").getString("id")
    }

    /**
     * setup takes the activity through create, start and resume; the controller is kept so leave
     * can destroy it.
     */
    private fun <T : Activity> launch(c: Class<T>, i: Intent): T =
        Robolectric.buildActivity(c, i).setup().also { opened += it }.get()

    /** Alice opens her chat with bob as the home screen does, from her contacts. */
    private fun openChat(peer: Long = 202L): ChatActivity {
        Stub.signIn("alice")
        // A bare ComponentActivity acts as the screen ChatActivity.start is called from, so the
        // intent it starts can be read back from its shadow.
        val home = launch(ComponentActivity::class.java, Intent(app, ComponentActivity::class.java))
        // first throws if the signed-in user has no contact with that id.
        val p = runBlocking { Api.contacts() }.first { it.id == peer }
        ChatActivity.start(home, p)
        // Launches the intent that start recorded, then waits until the peer's display name shows.
        return launch(ChatActivity::class.java, shadowOf(home).nextStartedActivity).also { phone.waitFor(p.display) }
    }

    /** Bob's next frame of type [t], while the phone's main thread runs on. */
    private fun Peer.await(t: String): JSONObject {
        var got: JSONObject? = null
        // Each check runs the main looper, then drains the queue without blocking: frames of other
        // types are discarded, and the loop breaks when the queue is empty. For queued
        // [chat.typing, chat.msg] and t = "chat.msg", the first pass discards the typing frame and
        // the second sets got. Unlike next, this lets the app's main thread keep running while bob
        // waits.
        phone.waitUntil(30_000) { ShadowLooper.idleMainLooper(); while (got == null) got = (frames.poll() ?: break).takeIf { it.optString("t") == t }; got != null }
        // waitUntil throws after 30 seconds without a match, so got is set once this line runs.
        return got!!
    }
    /**
     * Starts the app's signalling and waits up to ten seconds for the Online state.
     */
    private fun online() { Signal.start(); phone.waitUntil(10_000) { Signal.state.value == Signal.State.Online } }

    /** A chat.msg that reaches the signed-in app passes AlphaCallApp's in-app notice, which reads
     *  nInApp under the blank key that holds the signed-in user (Prefs.meJson): the job stops there. */
    private fun stopsAtTheInAppNotice() { stopsAt = "getNInApp" }
    /**
     * Long-presses the first node that contains the text, searched in the unmerged tree so text
     * inside a merged bubble is still found.
     */
    private fun hold(text: String) { phone.waitFor(text); phone.onAllNodes(hasText(text, substring = true), true)[0].performTouchInput { longClick() } }
    private fun send(text: String) {
        // onNode needs exactly one text field on screen.
        phone.onNode(hasSetTextAction()).performTextReplacement(text)
        phone.onNode(hasContentDescription("Send")).performClick()
    }

    /** The system picker hands back [f], as the documents app does for a file it holds. */
    private fun pick(a: Activity, f: File) {
        // Takes the request-for-result that the attach menu started, so the result goes back to
        // that request.
        val asked = shadowOf(a).nextStartedActivityForResult
        // Uri.fromFile gives a file Uri of the absolute path, resolved from the test's working
        // directory.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f.absoluteFile)))
    }

    @Test fun openingAChatLoadsHistoryAndThePeersPresence() {
        val bob = Peer("bob")
        // Waits for the server's hello, so bob is signed in before he sends.
        bob.next("hello")
        bob.say("Are you there?")
        val last = bob.say("Call me back")
        // Both messages exist before alice opens the chat, so they can only come from the loaded
        // history.
        openChat()
        phone.waitFor("Call me back")
        assertTrue(phone.has("Are you there?") && phone.has("online"))
        // The loaded messages are marked read up to the newest from bob.
        assertEquals(last.getLong("id"), bob.next("chat.status").getLong("upto"))
        bob.ws.close(1000, null)
    }

    @Test fun sendingAReplyOverHttpWhileTheSocketIsDownThenATextOverTheSocket() {
        val bob = Peer("bob")
        bob.next("hello")
        val his = bob.say("Hi Alice")
        openChat()
        // Whitespace only, so the Send button must stay disabled.
        send("   ")
        phone.onNode(hasContentDescription("Send")).assertIsNotEnabled()
        hold("Hi Alice")
        phone.tap("Reply")
        phone.waitFor("Replying to Bob")
        // With the signalling socket stopped, the reply has to go out over HTTP.
        Signal.stop()
        send("Lunch?")
        // Checks the server's copy, which must carry bob's message id as its reply.
        phone.waitUntil(10_000) { runBlocking { Api.messages(202) }.any { it.body == "Lunch?" && it.reply?.id == his.getLong("id") } }
        online()
        // From here the test must end in getNInApp's ClassCastException; finishing normally fails
        // it.
        stopsAtTheInAppNotice()
        send("Hi Bob")
        // any stops at the first match; without one, next throws once 30 seconds pass with no
        // chat.msg.
        assertTrue(generateSequence { bob.next("chat.msg") }.any { it.getJSONObject("msg").getString("body") == "Hi Bob" })
        phone.waitFor("Hi Bob")
        bob.ws.close(1000, null)
    }

    @Test fun typingReadMarksAndDeletesArriveLiveThenAPeerMessageStops() {
        val bob = Peer("bob")
        bob.next("hello")
        Stub.signIn("alice")
        // Sent through the API as alice before the chat opens; bob gets it live as chat.msg.
        runBlocking { Api.sendMessage(202, "Good") }
        val mine = bob.next("chat.msg").getJSONObject("msg")
        val his = bob.say("Here now")
        openChat()
        phone.waitFor("Here now")
        // Bob addresses his frames to alice's user id, 201.
        bob.send(JSONObject().put("t", "chat.typing").put("to", 201))
        phone.waitFor("typing…")
        // Marks alice's message read up to its id within its conversation; the chat then shows ✓✓.
        bob.send(JSONObject().put("t", "chat.read").put("conv", mine.getString("conv")).put("upto", mine.getLong("id")))
        phone.waitFor("✓✓")
        // Bob deletes his own message over HTTP; the chat replaces its text with the deleted
        // notice.
        bob.call("DELETE", "/api/messages/${his.getLong("id")}")
        phone.waitUntil(10_000) { !phone.has("Here now") }
        assertTrue(phone.has("This message was deleted"))
        stopsAtTheInAppNotice()
        bob.say("Still there?")
        phone.waitFor("Still there?")
        bob.ws.close(1000, null)
    }

    @Test fun aPickedFileIsUploadedThenSent() {
        val bob = Peer("bob")
        bob.next("hello")
        val a = openChat()
        phone.tap("Attach"); phone.tap("File")
        stopsAtTheInAppNotice()
        // The picked file is JSON from the working directory, so the download below can recognise
        // it by its users key.
        pick(a, File("stubs/server/users.json"))
        // await keeps the main thread running while the app uploads and sends; only messages from
        // alice, 201, count.
        val sent = generateSequence { bob.await("chat.msg").getJSONObject("msg") }.first { it.getLong("from") == 201L }
        // Downloads the attachment as bob with dl=1 and parses it as JSON.
        assertTrue(bob.call("GET", "/api/files/${sent.getJSONObject("file").getString("id")}?dl=1").has("users"))
        phone.waitFor(sent.getString("body"))
    }

    @Test fun theViewerOpensSharesAndSavesAnAttachmentAndTellsARemovedOne() {
        val bob = Peer("bob")
        bob.next("hello")
        // Each attachment is uploaded first and then sent with its file id; the message body is
        // the file name.
        bob.say("notes.txt", bob.upload("notes.txt", "text/plain", "Agenda: chat".toByteArray()))
        bob.say("logo.png", bob.upload("logo.png", "image/png", File("src/main/res/mipmap/ic_launcher.png").readBytes()))
        // This message is deleted on the server at once; the JSON kept from say still holds its
        // file id for the viewer later.
        val gone = bob.say("old.txt", bob.upload("old.txt", "text/plain", "x".toByteArray()))
        bob.call("DELETE", "/api/messages/${gone.getLong("id")}")
        val chat = openChat()
        // The png counts as loaded once a node with the Photo description appears.
        phone.waitUntil(10_000) { phone.onAllNodes(hasContentDescription("Photo")).fetchSemanticsNodes().isNotEmpty() }
        phone.tap("notes.txt")
        // Tapping the text file starts the viewer from the application context; the test launches
        // it by hand from that intent.
        val viewer = launch(FileViewerActivity::class.java, shadowOf(app).nextStartedActivity)
        phone.waitFor("Open with…")
        phone.tap("Share")
        // Share starts a chooser, and the intent wrapped in it is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // Registers Downloads under the media store's authority right before Save needs it.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        phone.tap("Save")
        // The toast is posted from the main looper, so each check runs the looper first.
        phone.waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == "Saved to Downloads" }
        // Downloads writes under filesDir/Download, so the saved text can be read back there.
        assertEquals("Agenda: chat", File(app.filesDir, "Download/notes.txt").readText())
        viewer.finish()
        // Opens the viewer for the deleted message from its stored JSON, although the server no
        // longer has the file.
        FileViewerActivity.open(chat, Msg.from(gone))
        launch(FileViewerActivity::class.java, shadowOf(chat).nextStartedActivity)
        phone.waitFor("This file was removed from the server.")
        bob.ws.close(1000, null)
    }

    @Test fun copyingAndDeletingOwnMessages() {
        val bob = Peer("bob")
        bob.next("hello")
        Stub.signIn("alice")
        // Alice sends the message before the chat opens, so it is her own and the menu offers
        // Delete.
        runBlocking { Api.sendMessage(202, "Wrong chat, sorry") }
        val a = openChat()
        hold("Wrong chat, sorry")
        phone.tap("Copy")
        // The clip's first item holds exactly the message text.
        assertEquals("Wrong chat, sorry", a.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        hold("Wrong chat, sorry")
        // Delete is tapped twice, in the message menu and once more, before bob receives
        // chat.deleted.
        phone.tap("Delete")
        phone.tap("Delete")
        bob.next("chat.deleted")
        phone.waitFor("This message was deleted")
        bob.ws.close(1000, null)
    }

    @Test fun mutingForEightHoursAndUnmuting() {
        openChat()
        phone.tap("More"); phone.tap("Mute for 8 hours")
        phone.waitFor("· muted")
        // The server's contact entry for bob, 202, is muted as well, not only the header.
        assertTrue(runBlocking { Api.contacts() }.first { it.id == 202L }.muted)
        phone.tap("More"); phone.tap("Unmute")
        phone.waitUntil(10_000) { !phone.has("· muted") }
        assertTrue(!runBlocking { Api.contacts() }.first { it.id == 202L }.muted)
    }

    /** Robolectric never idles Compose while the report dialog shows (its details field takes the focus),
     *  so the dialog's Report & block runs as its button does: ReportDialogSend into the screen's ReportLambda. */
    @Test fun reportingBlocksTheUserAndClosesTheChat() {
        // Opens the chat with user 301 rather than with bob.
        val a = openChat(301L)
        phone.tap("More")
        phone.waitFor("Report & block")
        // The details keep their surrounding spaces, as typed.
        net.evtenia.call.ui.ReportDialogSend(ReportLambda(a, 301L, mutableStateOf(null)), mutableStateOf("spam"), mutableStateOf(" Sends ads "))()
        // The chat finishes once the report and block go through; the looper runs on every check.
        phone.waitUntil(20_000) { ShadowLooper.idleMainLooper(); a.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Reported and blocked"))
        // The blocked user no longer appears in alice's contacts.
        assertTrue(runBlocking { Api.contacts() }.none { it.id == 301L })
    }

    @Test fun aMeetingLinkInAMessageOpensTheAppsJoin() {
        openChat()
        // Needs a message with a meeting link already in alice's history with bob.
        phone.tap("Open meeting")
        val i = shadowOf(app).nextStartedActivity
        // The link is viewed with the package set to this app, so only this app can resolve it.
        assertEquals(Triple(Intent.ACTION_VIEW, "https://127.0.0.1:8443/r/standup01", app.packageName), Triple(i.action, i.dataString, i.`package`))
    }

    @Test fun recentEmojiComeFirst() {
        openChat()
        phone.tap("Emoji")
        // Tapping an emoji records it as recent; the scrolling row that holds 👍 must then start
        // with it.
        phone.tap("😢")
        phone.onNode(hasScrollAction() and hasAnyChild(hasText("👍"))).onChildAt(0).assertTextEquals("😢")
    }

    /** The actions of a message notification reach the server through MessageActionReceiver. */
    @Test fun notificationActionsReplyMarkReadAndMute() {
        val bob = Peer("bob")
        bob.next("hello")
        Stub.signIn("alice")
        val m = bob.say("Still on for tonight?")
        // Every action carries the same uid, name and upto; the main looper runs right after each
        // broadcast so the receiver's work starts.
        fun act(action: String, extra: Intent.() -> Unit = {}) = app.sendBroadcast(Intent(app, MessageActionReceiver::class.java)
            .setAction(action).putExtra("uid", 202L).putExtra("name", "Bob Keller").putExtra("upto", m.getLong("id")).apply(extra))
            .also { ShadowLooper.idleMainLooper() }
        // read marks the message read up to its id, which bob sees as chat.status.
        act("read")
        assertEquals(m.getLong("id"), bob.next("chat.status").getLong("upto"))
        act("mute")
        // Polls the server, because the receiver's work does not go through the UI.
        phone.waitUntil(10_000) { runBlocking { Api.contacts() }.first { it.id == 202L }.muted }
        // The reply text goes in as a RemoteInput result under the key reply, the way an inline
        // notification reply carries it.
        act("reply") { RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder("reply").build()), this,
            Bundle().apply { putCharSequence("reply", "Yes, at eight") }) }
        assertEquals("Yes, at eight", bob.next("chat.msg").getJSONObject("msg").getString("body"))
        // Once sent, the reply marks the message read.
        assertEquals(m.getLong("id"), bob.next("chat.status").getLong("upto"))
        bob.ws.close(1000, null)
    }

    /** A `msg` push reaches Notifications.message, which stops where it reads nVibrate under the
     *  blank key that holds the signed-in user (Prefs.meJson). */
    @Test fun aMessagePushReachesTheNotification() {
        Stub.signIn("alice")
        // Grants the runtime notification permission, so the push is allowed to post.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The service takes the payload as a JSON object under the data key p.
        val push = JSONObject().put("type", "msg").put("from", 202).put("title", "Bob Keller").put("body", "Are you up?").put("id", 1)
        // The messages channel must already exist, or the !! throws, and it must vibrate.
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages").shouldVibrate())
        stopsAt = "getNVibrate"
        // Builds the service directly and hands it the message; the test must end in the exception
        // the rule expects.
        Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("p", push.toString()) }))
    }
}

/** The phone's media store, as far as saving to Downloads uses it: files land in filesDir/Download. */
class Downloads : ContentProvider() {
    /**
     * Maps an item Uri to filesDir/Download/<last path segment> and creates the directory on first
     * use.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, "Download/${uri.lastPathSegment}").apply { parentFile!!.mkdirs() }
    /**
     * Names the new item by appending DISPLAY_NAME to the collection Uri; values must hold it, or
     * !! throws.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
    /**
     * Opens that file in the mode the caller asks for, parsed by ParcelFileDescriptor.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    /**
     * Reports one row updated, whatever the values.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun onCreate() = true
    /**
     * Answers no queries.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
