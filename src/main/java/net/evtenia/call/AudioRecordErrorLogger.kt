/*
 * Logs each WebRTC microphone failure at error level under the AlphaCall tag, naming the stage
 * that failed; the call itself is left untouched.
 */
package net.evtenia.call

import android.util.Log
import org.webrtc.audio.JavaAudioDeviceModule

/** Surfaces WebRTC microphone failures to logcat. */
internal class AudioRecordErrorLogger : JavaAudioDeviceModule.AudioRecordErrorCallback {
    override fun onWebRtcAudioRecordInitError(error: String?) { Log.e("AlphaCall", "mic init: $error") }
    /**
     * Start failures also log the error code.
     */
    override fun onWebRtcAudioRecordStartError(
        code: JavaAudioDeviceModule.AudioRecordStartErrorCode?, error: String?,
    ) { Log.e("AlphaCall", "mic start: $code $error") }
    override fun onWebRtcAudioRecordError(error: String?) { Log.e("AlphaCall", "mic: $error") }
}
