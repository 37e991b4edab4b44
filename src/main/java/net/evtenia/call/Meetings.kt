package net.evtenia.call

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

object Meetings {
    fun toggleMic() {
        AlphaCallApp.scope.launch {
            val j = ui.value
            // While push-to-talk is on, the mic follows the hold gesture, so toggling is refused.
            if (j.ptt) {
                set { it.copy(error = "Push-to-talk is on — hold to talk.") }; return@launch
            }
            // A host mute blocks only turning the mic back on; muting yourself still works.
            if (j.forcedMute && !j.micOn) {
                set { it.copy(error = "The host muted you — they need to allow you to speak.") }
                return@launch
            }
            val on = !j.micOn
            audioTrack?.setEnabled(on); set { it.copy(micOn = on) }
            state()
        }
    }
    fun toggleSpeaker() {
        AlphaCallApp.scope.launch {
            val on = !ui.value.speaker; Calls.routeSpeaker(on); set { it.copy(speaker = on) }
        }
    }
    fun transcriptText(): String {
        val f = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return ui.value.transcript.joinToString("\n") { "[${f.format(Date(it.at))}] ${it.name}: ${it.text}" }
    }
}
