package net.evtenia.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioRecord
import android.media.ToneGenerator
import android.os.Build

import androidx.core.content.ContextCompat

import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Audio devices/outputs, routing, a mic level meter and audio-focus handling.
 *
 * Everything here drives the system AudioManager only.
 * availableCommunicationDevices / setCommunicationDevice are used from
 * API 31 (Android 12); older devices fall back to start/stopBluetoothSco
 * + isSpeakerphoneOn + isWiredHeadsetOn.
 */
object Media {

    data class Output(val id: Int, val name: String, val kind: String)

    private fun am(ctx: Context) =
        ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * The output devices the system offers for communication (API 31+),
     * using the device's product name where it has a usable one. Below
     * API 31 the fixed earpiece/speaker entries are always offered, plus
     * wired and Bluetooth when present.
     */
    fun outputs(ctx: Context): List<Output> {
        val a = am(ctx)
        if (Build.VERSION.SDK_INT >= 31) {
            return a.availableCommunicationDevices.map { d ->
                val kind = when (d.type) {
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET,
                    AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
                    AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired"
                    AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE -> "usb"
                    AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                    AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                    else -> "other"
                }
                val base = when (kind) {
                    "wired" -> "Wired headset"
                    "usb" -> "USB headset"
                    "speaker" -> "Phone speaker"
                    "earpiece" -> "Phone (earpiece)"
                    else -> d.productName?.toString()?.takeIf {
                        // A product name that only repeats the phone's model counts as unusable,
                        // and the generic label is used instead.
                        it.isNotBlank() && it != Build.MODEL
                    } ?: if (kind == "bluetooth") "Bluetooth headset" else "Audio device"
                }
                Output(d.id, base, kind)
            }.distinctBy { it.kind + it.name } // drop entries with the same kind and name
        }
        val out = mutableListOf<Output>()
        out += Output(-2, "Phone (earpiece)", "earpiece")
        out += Output(-1, "Phone speaker", "speaker")
        // These negative ids are the same values that current() returns for these routes below API
        // 31.
        if (a.isWiredHeadsetOn) out += Output(-4, "Wired headset", "wired")
        @Suppress("DEPRECATION")
        if (a.isBluetoothScoAvailableOffCall) out += Output(-3, "Bluetooth headset", "bluetooth")
        return out
    }

    /** Id of the device currently routed for the call (null = none set). */
    fun current(ctx: Context): Int? {
        val a = am(ctx)
        if (Build.VERSION.SDK_INT >= 31) {
            return a.communicationDevice?.id
        }
        return when {
            // Order matters: SCO wins over speaker, and speaker wins over a plugged-in wired
            // headset.
            @Suppress("DEPRECATION") a.isBluetoothScoOn -> -3
            a.isSpeakerphoneOn -> -1
            a.isWiredHeadsetOn -> -4
            else -> -2
        }
    }

    /** Switch the live call's audio output. */
    fun select(ctx: Context, o: Output) {
        val a = am(ctx)
        if (Build.VERSION.SDK_INT >= 31) {
            // If the chosen device is no longer available, routing is left unchanged.
            a.availableCommunicationDevices.firstOrNull { it.id == o.id }
                ?.let { a.setCommunicationDevice(it) }
            return
        }
        @Suppress("DEPRECATION")
        when (o.kind) {
            "bluetooth" -> { a.isSpeakerphoneOn = false; a.startBluetoothSco(); a.isBluetoothScoOn = true }
            "speaker" -> { a.stopBluetoothSco(); a.isBluetoothScoOn = false; a.isSpeakerphoneOn = true }
            else -> { a.stopBluetoothSco(); a.isBluetoothScoOn = false; a.isSpeakerphoneOn = false }
        }
    }

    /**
     * A short test tone so the user can hear which device the audio is
     * actually going to; it plays on the voice-call stream while in a call,
     * otherwise on the music stream. Plays ~1.6 s, released off-thread.
     */
    fun testSpeaker(ctx: Context, inCall: Boolean) {
        // Any failure creating or starting the tone is dropped silently.
        runCatching {
            val stream = if (inCall) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
            val tg = ToneGenerator(stream, 85)
            tg.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1600)
            CoroutineScope(Dispatchers.Default).launch {
                // This waits longer than the 1600 ms tone so that release does not cut it short.
                delay(1800)
                tg.release()
            }
        }
    }

    // ── Mic level meter ─────────────────────────────────────────────────

    /** Live mic input level, 0..1, only while the meter runs. */
    val micLevel = MutableStateFlow(0f)

    private var meterJob: Job? = null

    /**
     * Opens the mic read-only and publishes its RMS as a 0..1 level.
     * Requires RECORD_AUDIO; without it this is a silent no-op.
     */
    fun startMeter(ctx: Context) {
        // A second recorder is never opened while a meter is already running.
        if (meterJob?.isActive == true) return
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) return
        meterJob = CoroutineScope(Dispatchers.IO).launch {
            val sr = 16000
            val min = AudioRecord.getMinBufferSize(
                sr, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            val rec = runCatching {
                AudioRecord(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    sr, android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 3200))
            }.getOrNull() ?: return@launch
            try {
                rec.startRecording()
                // The buffer size is in bytes and each 16-bit sample takes two, so 3200 bytes hold
                // 1600 samples, which is 100 ms at 16 kHz.
                val buf = ShortArray(maxOf(min, 3200) / 2)
                while (isActive) {
                    val n = rec.read(buf, 0, buf.size)
                    // This covers a read of zero or a negative error code. The short wait keeps
                    // the loop from spinning while no data arrives.
                    if (n <= 0) { delay(50); continue }
                    var sum = 0.0
                    for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                    // RMS of the 16-bit samples divided by full scale 32768 gives 0..1. For
                    // example, a steady amplitude of 1000 gives about 0.031, which shows as about
                    // 0.18 after the 6x gain.
                    val rms = sqrt(sum / n) / 32768.0
                    micLevel.value = (rms * 6.0).toFloat().coerceIn(0f, 1f) // 6x gain
                }
            } finally {
                runCatching { rec.stop() }
                rec.release()
                micLevel.value = 0f
            }
        }
    }

    fun stopMeter() { meterJob?.cancel(); meterJob = null }

    // ── Audio focus ─────────────────────────────────────────────────────

    /** True while a loss of audio focus has interrupted this app's audio. */
    val interrupted = MutableStateFlow(false)

    /**
     * On a (transient) focus loss, marks the audio as interrupted and
     * interrupts meetings and calls; when focus is regained after such an
     * interruption, clears the flag and lets them resume.
     */
    fun focusChanged(change: Int) {
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                interrupted.value = true
                Meetings.interrupt(true)
                Calls.interrupt(true)
            }
            // Gain only resumes what a loss interrupted. Other focus changes, such as a duckable
            // transient loss, are ignored.
            AudioManager.AUDIOFOCUS_GAIN -> if (interrupted.value) {
                interrupted.value = false
                Meetings.interrupt(false)
                Calls.interrupt(false)
            }
        }
    }
}
