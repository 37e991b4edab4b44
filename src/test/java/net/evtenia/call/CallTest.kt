/*
 * Exercises one-to-one calling under Robolectric. The app under test is driven through
 * CallActivity, its notifications, PushService and the Calls object, while each Peer is another
 * signed-in user with its own socket and WebRTC connection, talking to the Stub server. Most
 * checks poll shared state (Calls.ui, Signal.state, Stub.log and the shadowed notification
 * manager) through until, which advances the main looper between checks. Peers sign in before
 * alice(), so the app holds the last token issued. leave ends any call on Calls.scope before the
 * screens, Stub and the sockets are torn down.
 */
package net.evtenia.call

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** One-to-one calls: alice's phone is the app, bob (and carol) are the other phones, each a bare socket
 *  with a stand-in WebRTC connection, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    @get:Rule val phone = createEmptyComposeRule()

    companion object {
        // Touching Stub.host initializes Stub once for the whole class.
        @JvmStatic @BeforeClass fun servers() { Stub.host }
    }

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every Peer made through peer() is kept here so that leave can close its socket.
     */
    private val peers = ArrayList<Peer>()

    /**
     * Granted before each test so the call code is not held up by a permission request for audio,
     * camera, Bluetooth or notifications.
     */
    @Before fun allow() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)

    @After fun leave() {
        // On the calls' own thread, as the app ends a call, so a teardown that the app runs at once doesn't overlap it.
        runBlocking { Calls.scope.launch { Calls.end("", true) }.join() }
        // Call screens close, so the process lifecycle stops with the last activity.
        screens.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        Stub.finish()
        // 1000 is the WebSocket normal-closure code.
        peers.forEach { it.ws.close(1000, null) }
        // The next test's application starts its own signal collector.
        Calls.scope.coroutineContext.job.cancelChildren()
        // cancelChildren leaves the scope's own job active, so this launch still runs, and
        // Calls.idle completes on the same scope.
        runBlocking { Calls.scope.launch { Calls.idle() }.join() }
    }

    /**
     * Robolectric's main looper runs posted work only when it is idled, so each round idles it and
     * then sleeps 50 ms to let the network and WebRTC threads progress. After 15 s, check throws
     * with the label.
     */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "not seen: $what" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }
    private fun phase(p: Calls.Phase) = until("phase $p") { Calls.ui.value.phase == p }
    /**
     * The wait needs only a node with the description or the text; the click then goes to the
     * first such node that is clickable.
     */
    private fun tap(desc: String) { phone.waitUntil(10_000) { phone.onAllNodes(hasContentDescription(desc) or hasText(desc)).fetchSemanticsNodes().isNotEmpty() }
        phone.onAllNodes((hasContentDescription(desc) or hasText(desc)) and hasClickAction())[0].performClick() }
    private val screens = ArrayList<ActivityController<CallActivity>>()
    /**
     * setup() takes the activity through create, start and resume, and the controller is kept so
     * that leave can destroy it.
     */
    private fun screen(i: Intent) = Robolectric.buildActivity(CallActivity::class.java, i).setup().also { screens += it }
    /** Alice calls bob from the call screen, as Recents and the contact sheet open it. */
    private fun dial(media: String) = screen(Intent(app, CallActivity::class.java).putExtra("dial", 202L)
        .putExtra("name", "Bob Keller").putExtra("username", "bob").putExtra("media", media))
    private fun peer(user: String) = Peer(user).also { peers += it }
    /** Alice (signed in last) calls bob, who answers; returns once alice's call is connected. */
    private fun connected(bob: Peer, media: String = "audio") = dial(media).also { bob.answer(); phase(Calls.Phase.Active) }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun ring(): Notification { until("ring notification") { notifications().any { it.category == Notification.CATEGORY_CALL } }
        // single fails if more than one call-category notification is posted.
        return notifications().single { it.category == Notification.CATEGORY_CALL } }
    /**
     * peek does not consume the intent, so the wait leaves it for nextStartedActivity, which does.
     */
    private fun started(): Intent { until("activity started") { shadowOf(app).peekNextStartedActivity() != null }; return shadowOf(app).nextStartedActivity }
    /** Fires a notification's broadcast action, as the system does for a tap on it. */
    private fun broadcast(pi: PendingIntent) = shadowOf(pi).savedIntent.let { CallActionReceiver().onReceive(app, it) }
    /** Takes the pushes that the server keeps for the signed-in user. */
    private fun pushes() = JSONObject(Api.http.newCall(Request.Builder().url("https://${Stub.host}/stub/pushes")
        .header("Authorization", "Bearer ${Api.prefs.token}").build()).execute().body.string()).getJSONArray("pushes")
    /** Once the server keeps a [type] push for [callId], the kept pushes arrive as Firebase delivers them to PushService. */
    private fun deliver(type: String, callId: String) {
        // The log line must name the push's recipient, the quoted type and the call id, so an
        // earlier push of another type or for another call does not count.
        until("$type push") { Stub.log.any { "push to alice" in it && "\"$type\"" in it && callId in it } }
        val a = pushes()
        // Each kept push goes to a newly created PushService as a message whose data key p holds
        // the push JSON as a string.
        for (i in 0 until a.length()) Robolectric.buildService(PushService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("p", a.getJSONObject(i).toString()) }))
    }
    /** The socket that a call push started comes online, then the phone loses its connection. */
    private fun dropOffline() { until("online") { Signal.state.value == Signal.State.Online }; Signal.stop() }
    /** Alice's phone signs in; pushes kept from earlier tests are dropped. */
    private fun alice() { Stub.signIn("alice"); pushes() }

    @Test fun outgoingVideoThenAudioCallRingsConnectsAndShowsPeerAndTimer() {
        val bob = peer("bob")
        alice()
        dial("video")
        phone.waitFor("Ringing…")
        // answer() returns the call.incoming frame, whose media must match the video that was
        // dialled.
        assertEquals("video", bob.answer().getString("media"))
        phase(Calls.Phase.Active)
        phone.waitFor("Bob Keller")
        phone.waitFor("0:0")
        // The track is held across the hang-up so the next assertion can check that it was
        // disposed with the call.
        val track = Calls.audioTrack!!
        bob.send("call.hangup")
        phase(Calls.Phase.Idle)
        assertThrows("the ended call's track is released", IllegalStateException::class.java) { track.enabled() }
        // The app dials again on the same Peer, and answer() opens a new connection for this call.
        dial("audio")
        assertEquals("audio", bob.answer().getString("media"))
        phase(Calls.Phase.Active)
        assertTrue("an audio call starts on the speaker by default", Calls.ui.value.speaker)
    }

    @Test fun anIncomingCallRingsFullScreenAndASecondIsRefusedAsBusy() {
        val bob = peer("bob")
        val carol = peer("carol")
        alice()
        Stub.launch()
        until("online") { Signal.state.value == Signal.State.Online }
        bob.dial(201, "video")
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming && Calls.ui.value.peerName == "Bob Keller" }
        // The ring notification carries a full-screen intent, and the call screen is started for
        // it.
        assertNotNull(ring().fullScreenIntent)
        assertEquals(CallActivity::class.java.name, started().component?.className)
        // A second incoming call while one is ringing is rejected with reason busy, and the
        // ringing call keeps its id.
        carol.dial(201)
        assertEquals("busy", carol.next("call.rejected").getString("reason"))
        assertEquals(bob.callId, Calls.ui.value.id)
    }

    @Test fun aCallPushRingsAndStartsTheSocketThenTheCallComesIn() {
        val bob = peer("bob")
        alice()
        // No app activity is launched here, so the call push is what first rings the phone.
        deliver("call", bob.dial(201))
        until("ringing from the push") { Calls.ui.value.phase == Calls.Phase.Incoming && Calls.ui.value.peerName == "Bob Keller" }
        ring()
        // The push rings with the caller's name; the peer id is expected only once the offer
        // arrives over the socket.
        until("the offer over the socket") { Calls.ui.value.peerId == 202L }
    }

    @Test fun answerFromTheScreenThenFromTheNotification() {
        val bob = peer("bob")
        alice()
        Stub.launch()
        // Online before bob rings, so his candidates reach the app over the socket.
        until("online") { Signal.state.value == Signal.State.Online }
        bob.dial(201)
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        // The activity that the ring started is built so that its Answer button can be tapped.
        screen(started())
        tap("Answer")
        // The peer applies the app's answer from call.accepted and adds the buffered candidates
        // before the call can become Active.
        bob.accepted()
        phase(Calls.Phase.Active)
        bob.send("call.hangup")
        phase(Calls.Phase.Idle)
        bob.dial(201, "video")
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        // Clears earlier starts so that started() returns the activity launched by the
        // notification's answer.
        shadowOf(app).clearNextStartedActivities()
        // The phone rings on its lock screen; answering asks to dismiss it.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // EXTRA_ANSWER_INTENT is sent directly, as the system would send it when the answer action
        // is tapped.
        ring().extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)!!.send()
        screen(started())
        bob.accepted()
        phase(Calls.Phase.Active)
        // The second call was dialled as video, so answering it turns the camera on.
        assertTrue(Calls.ui.value.camOn)
    }

    @Test fun declineFromTheScreenThenFromTheNotificationWhileOffline() {
        val bob = peer("bob")
        alice()
        Stub.launch()
        bob.dial(201)
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        screen(started())
        // Declining from the screen must reach the peer as call.rejected with reason rejected.
        tap("Decline")
        assertEquals("rejected", bob.next("call.rejected").getString("reason"))
        phase(Calls.Phase.Idle)
        bob.dial(201)
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        // With the socket stopped, the notification's decline must still reach the peer, and both
        // the ring notification and the Incoming phase must clear.
        Signal.stop()
        broadcast(ring().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!)
        assertEquals("rejected", bob.next("call.rejected").getString("reason"))
        until("ring stopped") { notifications().isEmpty() && Calls.ui.value.phase == Calls.Phase.Idle }
    }

    @Test fun inCallControlsReachThePeerAndThePeersStateShows() {
        val cams = shadowOf(app.getSystemService(CameraManager::class.java))
        // One front camera and one back camera are registered so that Switch camera has something
        // to switch to.
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            cams.addCamera(id, ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).set(CameraCharacteristics.LENS_FACING, facing) })
        }
        val bob = peer("bob")
        alice()
        val screen = connected(bob, "video")
        tap("Microphone")
        // Each control's change reaches the peer as a call.state frame whose state object names
        // the flag.
        assertEquals(true, bob.next("call.state").getJSONObject("state").getBoolean("micOff"))
        tap("Switch camera")
        until("back camera") { !Calls.ui.value.frontCam }
        tap("Camera")
        assertEquals(true, bob.next("call.state").getJSONObject("state").getBoolean("camOff"))
        val speaker = Calls.ui.value.speaker
        tap("Speaker")
        until("speaker toggled") { Calls.ui.value.speaker != speaker }
        // The peer's own muted state arrives as call.state and must show as text on the call
        // screen.
        bob.send("call.state", "state" to JSONObject().put("muted", true))
        phone.waitFor("Bob is muted")
        // Picture-in-picture needs this system feature; userLeaving then moves the screen into it.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        screen.userLeaving()
        assertTrue(screen.get().isInPictureInPictureMode)
    }

    @Test fun hangUpFromTheScreenThenTheOngoingNotificationEndsBothSidesAndBothRecentsShowIt() {
        val bob = peer("bob")
        // The counts are read before the calls, once with the peer's token and once with the
        // app's, so the end of the test can check that each side gained exactly two records.
        val bobCalls = bob.get("/api/calls").getJSONArray("calls").length()
        alice()
        val mine = runBlocking { Api.calls() }.size
        connected(bob)
        tap("Hang up")
        assertEquals("answered", bob.next("call.ended").getString("status"))
        phase(Calls.Phase.Idle)
        connected(bob)
        // The service is built from the intent that the app started, so its foreground
        // notification can supply the hang-up action.
        val service = Robolectric.buildService(CallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        broadcast(shadowOf(service).lastForegroundNotification.extras.getParcelable(Notification.EXTRA_HANG_UP_INTENT, PendingIntent::class.java)!!)
        assertEquals("answered", bob.next("call.ended").getString("status"))
        // Two connected calls ended, so both users' call lists grew by two.
        assertEquals(mine + 2, runBlocking { Api.calls() }.size)
        assertEquals(bobCalls + 2, bob.get("/api/calls").getJSONArray("calls").length())
    }

    @Test fun theSafetyCodeOnTheEncryptedChipIsTheSameOnBothPhones() {
        val bob = peer("bob")
        alice()
        connected(bob)
        tap("Encrypted")
        phone.waitFor(code(bob.pc))
        assertEquals(code(bob.pc), Calls.ui.value.safety)
    }

    /** The code as the other phone works it out from its own two descriptions. */
    private fun code(pc: PeerConnection): String {
        // Both fingerprints are upper-cased and sorted, so the two phones get the same input
        // whichever side is local. The first 16 bytes of the SHA-256 digest are read as four
        // big-endian ints, masked to unsigned values, taken mod 100000 and padded to five digits.
        // An int of -1 becomes 4294967295, which gives 67295, and 42 gives 00042. The four groups
        // are joined by a middle dot.
        val fps = listOf(pc.localDescription, pc.remoteDescription)
            .map { Regex("a=fingerprint:\\S+ ([0-9A-Fa-f:]+)").find(it.description)!!.groupValues[1].uppercase() }.sorted()
        val d = MessageDigest.getInstance("SHA-256").digest(fps.joinToString("|").toByteArray())
        return (0 until 4).joinToString(" · ") { ((ByteBuffer.wrap(d, it * 4, 4).int.toLong() and 0xFFFFFFFFL) % 100000).toString().padStart(5, '0') }
    }

    @Test fun statsGoOutAnIceRestartIsAnsweredAndTheCallResumesAfterADroppedSocket() {
        val bob = peer("bob")
        alice()
        connected(bob)
        // The app reports call stats to the server, which shows in Stub's log for this call.
        until("call.stats") { Stub.log.any { "stats ${bob.callId} from alice" in it } }
        assertEquals("answer", bob.restart().getString("type"))
        // Stopping the app's socket must tell the peer that the app is reconnecting, and starting
        // it again must bring call.peer-back while the call stays Active.
        Signal.stop()
        bob.next("call.peer-reconnecting")
        Signal.start()
        bob.next("call.peer-back")
        assertEquals(Calls.Phase.Active, Calls.ui.value.phase)
    }

    @Test fun takenAndMissedPushesStopTheRingingAndMissedShowsItsNotification() {
        val bob = peer("bob")
        // A second Peer signed in as the app's own user acts as another of that user's devices, so
        // it can take the call.
        val otherPhone = peer("alice")
        alice()
        deliver("call", bob.dial(201))
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        // The phone goes offline before the other device answers, so only the taken push can stop
        // it ringing.
        dropOffline()
        otherPhone.answer()
        deliver("taken", bob.callId)
        until("taken") { Calls.ui.value.phase == Calls.Phase.Idle && notifications().isEmpty() }
        bob.send("call.hangup")
        deliver("call", bob.dial(201))
        until("ringing") { Calls.ui.value.phase == Calls.Phase.Incoming }
        dropOffline()
        // The caller cancels while this phone is offline, so the missed push ends the ringing and
        // leaves one missed-call notification with Call back and Message actions.
        bob.send("call.cancel")
        deliver("missed", bob.callId)
        until("missed") { Calls.ui.value.phase == Calls.Phase.Idle }
        val n = notifications().single()
        assertEquals(Notification.CATEGORY_MISSED_CALL, n.category)
        assertEquals(listOf("Call back", "Message"), n.actions.map { it.title.toString() })
    }

    @Test fun losingAudioFocusMutesAndItsReturnRestores() {
        val bob = peer("bob")
        alice()
        connected(bob)
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss must mute: the peer gets muted true and the mic shows off. Regaining
        // focus sends muted false and turns the mic back on.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(true, bob.next("call.state").getJSONObject("state").getBoolean("muted"))
        assertEquals(false, Calls.ui.value.micOn)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(false, bob.next("call.state").getJSONObject("state").getBoolean("muted"))
        until("mic back") { Calls.ui.value.micOn }
    }

    @Test fun aRunningCallHoldsTheForegroundServiceWithItsOngoingNotification() {
        val bob = peer("bob")
        alice()
        connected(bob, "video")
        // The call started CallService; building the service from that intent and running
        // onStartCommand yields its foreground notification.
        val i = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(CallService::class.java, i).create().startCommand(0, 1).get()
        val n = shadowOf(service).lastForegroundNotification
        assertEquals("Bob Keller", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Video call · tap to return", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A video call's foreground service claims both the microphone and the camera types.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
        tap("Hang up")
        // Hanging up must stop that same service.
        until("service stopped") { shadowOf(app).nextStoppedService?.component?.className == CallService::class.java.name }
    }

    /** Another phone: its user's socket and a stand-in WebRTC connection that dials and answers as the app does. */
    class Peer(user: String) : WebSocketListener(), PeerConnection.Observer {
        /**
         * Constructing a Peer signs in, opens its socket and blocks in init until the server's
         * hello arrives. Frames other than call.ice are queued for next, while ICE candidates from
         * both sides are buffered until they can be used.
         */
        val token: String = Stub.signIn(user).getString("token")
        /**
         * frames is declared before ws, so it exists before any of the socket's callbacks can run.
         */
        private val frames = LinkedBlockingQueue<JSONObject>()
        private val http = OkHttpClient()
        val ws: WebSocket = http.newWebSocket(Request.Builder().url("wss://${Stub.host}/ws").build(), this)
        /**
         * Volatile because WebRTC and OkHttp threads read it while the test thread sets it.
         */
        @Volatile var callId = ""
        /**
         * Set by open(), which both dial and answer call before they use pc.
         */
        lateinit var pc: PeerConnection
        /** The app's candidates until our remote description is set; ours until the call has an id. */
        private val theirs = ArrayList<IceCandidate>()
        private val mine = ArrayList<IceCandidate>()
        /**
         * Runs after ws is created, so the constructor blocks for up to 15 s waiting for the
         * server's hello.
         */
        init { next("hello") }

        /**
         * Authenticates as soon as the socket opens, using the token from this peer's sign-in.
         */
        override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send(JSONObject().put("t", "auth").put("token", token).toString()) }
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = JSONObject(text)
            // Non-ICE frames are queued for next. ICE candidates are buffered and added only once
            // pc has a remote description, which adding a candidate requires.
            if (m.optString("t") != "call.ice") return frames.put(m)
            val c = m.getJSONObject("candidate")
            synchronized(theirs) { theirs += IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate")) }
            if (::pc.isInitialized && pc.remoteDescription != null) flushIce()
        }
        private fun flushIce() = synchronized(theirs) { theirs.forEach { pc.addIceCandidate(it) }; theirs.clear() }
        /**
         * Frames of other types are read and dropped until t arrives. Each wait lasts up to 15 s,
         * and a timeout fails with "no t".
         */
        fun next(t: String): JSONObject = generateSequence { frames.poll(15, TimeUnit.SECONDS) ?: error("no $t") }.first { it.optString("t") == t }
        fun send(t: String, vararg kv: Pair<String, Any>) { ws.send(JSONObject(mapOf("t" to t, "callId" to callId, *kv)).toString()) }
        fun get(path: String) = JSONObject(http.newCall(Request.Builder().url("https://${Stub.host}$path")
            .header("Authorization", "Bearer $token").build()).execute().body.string())

        private fun open() {
            // Each open initializes WebRTC and builds a new factory and connection, with no ICE
            // servers configured.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ApplicationProvider.getApplicationContext()).createInitializationOptions())
            pc = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), this)
        }
        /**
         * Turns WebRTC's callback style into a blocking call. A create yields its description and
         * a set yields null, while a failure, or 5 s without a result, throws with the error text
         * or null.
         */
        private fun sdp(op: (SdpObserver) -> Unit): SessionDescription? {
            val q = LinkedBlockingQueue<Any>()
            op(object : SdpObserver {
                override fun onCreateSuccess(d: SessionDescription) { q.put(d) }
                override fun onSetSuccess() { q.put(Unit) }
                override fun onCreateFailure(e: String) { q.put(e) }
                override fun onSetFailure(e: String) { q.put(e) }
            })
            return when (val r = q.poll(5, TimeUnit.SECONDS)) { is SessionDescription -> r; Unit -> null; else -> error("sdp: $r") }
        }

        /** Rings [to] with an offer; returns once the server names the call. */
        fun dial(to: Long, media: String = "audio"): String {
            // Cleared first so that onIceCandidate buffers this connection's candidates until the
            // server names the call.
            callId = ""
            open()
            // An audio transceiver gives the offer an audio section even though no track is
            // attached.
            pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, null)
            val offer = sdp { pc.createOffer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, offer) }
            send("call.invite", "to" to "$to", "media" to media, "sdp" to offer.description, "ref" to "p")
            val id = next("call.ringing").getString("callId")
            // Runs under the same lock as onIceCandidate, so each candidate is either buffered and
            // sent here or sent directly, and none is lost between setting callId and flushing.
            synchronized(mine) { callId = id; mine.forEach(::sendIce); mine.clear() }
            return id
        }
        /** The app answered: its answer is applied. */
        fun accepted() {
            sdp { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, next("call.accepted").getString("sdp"))) }
            flushIce()
        }
        /** Answers the app's call with an answer in call.accept; returns the call.incoming. */
        fun answer(): JSONObject {
            // callId is set before open, so the candidates gathered for the answer go out at once.
            val inv = next("call.incoming")
            callId = inv.getString("callId")
            open()
            sdp { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, inv.getString("sdp"))) }
            // Every transceiver created from the offer is made send-and-receive before the answer
            // is created.
            pc.transceivers.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) }
            val answer = sdp { pc.createAnswer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, answer) }
            send("call.accept", "sdp" to answer.description)
            // The app's candidates that arrived before the offer was applied are added now.
            flushIce()
            return inv
        }
        /** An ICE restart: a new offer through call.sdp; returns the app's answer, applied. */
        fun restart(): JSONObject {
            pc.restartIce()
            val offer = sdp { pc.createOffer(it, MediaConstraints()) }!!
            sdp { pc.setLocalDescription(it, offer) }
            send("call.sdp", "desc" to JSONObject().put("type", "offer").put("sdp", offer.description))
            // The app's reply arrives as call.sdp with a desc object, and it is applied as the
            // answer.
            val desc = next("call.sdp").getJSONObject("desc")
            sdp { pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, desc.getString("sdp"))) }
            return desc
        }

        /**
         * Called on a WebRTC thread; candidates wait in mine while callId is still unknown.
         */
        override fun onIceCandidate(c: IceCandidate) { synchronized(mine) { if (callId.isEmpty()) mine.add(c) else sendIce(c) } }
        private fun sendIce(c: IceCandidate) = send("call.ice", "candidate" to JSONObject().put("candidate", c.sdp)
            .put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        /**
         * The remaining observer events are not needed by these tests.
         */
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
