/*
 * Push-to-talk: enables the mic track and talking flag only when ptt is on and not force-muted.
 */
package net.evtenia.call

fun meetingsTalk(down: Boolean) {
    if (!Meetings.ui.value.ptt || Meetings.ui.value.forcedMute) return
    Meetings.audioTrack?.setEnabled(down)
    Meetings.set { it.copy(me = it.me?.copy(talking = down)) }
    Meetings.state()
}
