package net.evtenia.call

import android.Manifest
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Rational
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import net.evtenia.call.ui.AlphaCallTheme
import net.evtenia.call.ui.CallScreen

/**
 * Full-screen call UI for [Calls] (ringing, ongoing, ended), shown over the lock screen
 * (showWhenLocked / turnScreenOn). Answering or dialling first requests the needed permissions.
 */
class CallActivity : ComponentActivity() {
    private val ask = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        val granted = res[Manifest.permission.RECORD_AUDIO] ?: has(Manifest.permission.RECORD_AUDIO)
        // Cleared before invoking so one action runs at most once, and so the closing effect no
        // longer waits on it.
        val then = pending; pending = null
        if (granted) then?.invoke() else {
            // No mic: reject a ringing call instead of leaving the caller waiting.
            val ui = Calls.ui.value
            if (ui.phase == Calls.Phase.Incoming && ui.id != null) Calls.reject(ui.id)
            android.widget.Toast.makeText(this, "AlphaCall needs the microphone for calls — allow it in Settings ▸ Apps ▸ AlphaCall.", android.widget.Toast.LENGTH_LONG).show()
            // The screen stays open while a call is still in progress.
            if (!Calls.busy) finish()
        }
    }
    var pending: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the transparent dark bars apply from the first frame.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // Lock-screen takeover.
        if (Build.VERSION.SDK_INT >= 27) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Volume keys adjust the voice-call stream.
        volumeControlStream = android.media.AudioManager.STREAM_VOICE_CALL

        handle(intent)

        setContent {
            AlphaCallTheme {
                val ui by Calls.ui.collectAsState()
                val local by Calls.localVideo.collectAsState()
                val remote by Calls.remoteVideo.collectAsState()
                val since = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
                // Restarts on every phase change and, while Active, refreshes the timestamp once
                // per second so the screen redraws its timer.
                LaunchedEffect(ui.phase) { while (ui.phase == Calls.Phase.Active) { since.longValue = SystemClock.elapsedRealtime(); kotlinx.coroutines.delay(1000) } }
                // Close once no call is left and no permission request is pending.
                LaunchedEffect(ui.phase) {
                    if (ui.phase != Calls.Phase.Idle) return@LaunchedEffect
                    delay(250)   // short grace period before closing the call screen
                    // Re-reads the live phase after the delay because the captured ui may be
                    // stale; a pending permission request keeps the screen open.
                    if (Calls.ui.value.phase == Calls.Phase.Idle && pending == null) finish()
                }
                CallScreen(ui, local, remote, Calls.egl, since.longValue,
                    onAnswer = { media -> ui.id?.let { withPermissions(media == "video") { Calls.accept(it, media) } } },
                    onDecline = { ui.id?.let { Calls.reject(it) } },
                    onHangup = { Calls.hangup() },
                    onMic = { Calls.toggleMic() },
                    onCam = { withPermissions(true) { Calls.toggleCam() } },
                    onFlip = { Calls.flipCam() },
                    onSpeaker = { Calls.toggleSpeaker() },
                    onMinimize = { moveTaskToBack(true) },
                    onVolume = { Calls.showVolume() },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handle(intent) }

    /**
     * Leaving the app during an active video call drops into Picture-in-Picture, so the call
     * keeps showing in a small window.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val ui = Calls.ui.value
        if (ui.phase == Calls.Phase.Active && ui.media == "video" && Build.VERSION.SDK_INT >= 26 &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        ) runCatching {
            // Portrait 9:16 window; runCatching keeps a refused PiP request from crashing the
            // activity.
            enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(Rational(9, 16)).build())
        }
    }

    private fun handle(i: Intent?) {
        if (i == null) return
        // "Answer" from the incoming-call notification: the intent carries the call id and media.
        val ans = i.getStringExtra("answer"); val callId = i.getStringExtra("callId")
        if (ans != null && callId != null) {
            // Removed so handling the same intent again does not answer the call a second time.
            i.removeExtra("answer")
            dismissKeyguard()
            withPermissions(ans == "video") { Calls.accept(callId, ans) }
            return
        }
        // Start an outgoing call picked in the app. dial is a Long user id.
        val dial = i.getLongExtra("dial", 0L)
        // A missing extra reads as 0, so only positive ids start a call.
        if (dial > 0L) {
            // Removed so handling the same intent again does not dial a second time.
            i.removeExtra("dial")
            val media = i.getStringExtra("media") ?: "video"
            val u = Person(dial, i.getStringExtra("username") ?: "", i.getStringExtra("name") ?: "", i.getStringExtra("avatar"), "", null)
            withPermissions(media == "video") { Calls.dial(u, media) }
        }
    }

    private fun has(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    /**
     * Camera is only needed for video; BLUETOOTH_CONNECT is checked only on API 31 and above.
     */
    fun withPermissions(video: Boolean, then: () -> Unit) {
        val need = buildList {
            if (!has(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (video && !has(Manifest.permission.CAMERA)) add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 31 && !has(Manifest.permission.BLUETOOTH_CONNECT)) add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // A missing BLUETOOTH_CONNECT grant alone doesn't hold the call back; it is asked for afterwards.
        if (need.isEmpty() || need.all { it == Manifest.permission.BLUETOOTH_CONNECT } && has(Manifest.permission.RECORD_AUDIO)) { then(); if (need.isNotEmpty()) ask.launch(need.toTypedArray()) } else { pending = then; ask.launch(need.toTypedArray()) }
    }

    // Ask the system to dismiss the lock screen so an answered call shows without another swipe.
    // It doesn't bypass a PIN/biometric: on a secured device the unlock prompt appears first.
    private fun dismissKeyguard() {
        // Below API 26 the lock screen is left in place.
        if (Build.VERSION.SDK_INT >= 26) (getSystemService(KEYGUARD_SERVICE) as KeyguardManager)
            .requestDismissKeyguard(this, null)
    }
}
