/*
 * Mutes the mic while another call interrupts and saves its prior state. On resume it turns the
 * mic back on only if it was on before and push-to-talk is off. Does nothing outside phase In.
 */
package net.evtenia.call

internal fun Meetings.interruptMeeting(on: Boolean) {
    if (ui.value.phase != Meetings.Phase.In) return
    if (on) {
        micBefore = ui.value.micOn
        audioTrack?.setEnabled(false)
        set(InterruptPausedUi)
    } else {
        audioTrack?.setEnabled(micBefore && !ui.value.ptt)
        set(InterruptResumedUi)
    }
    state()
}
