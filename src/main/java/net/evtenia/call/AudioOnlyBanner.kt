package net.evtenia.call

// banner copy together with the audio-only flag
internal class AudioOnlyBanner(private val on: Boolean) : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Recording is cleared whether audio-only is turned on or off.
     */
    override fun invoke(it: Meetings.Ui): Meetings.Ui = it.copy(audioOnly = on, recording = false, note = if (on) "Audio only — no video in or out" else "Video is back on")
}
