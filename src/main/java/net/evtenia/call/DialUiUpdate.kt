/*
 * Builds a fresh dialing state for an outgoing call and discards the previous UI state rather than
 * copying it.
 */
package net.evtenia.call

/** Sets the call UI to dialing. */
class DialUiUpdate(private val media: String, private val peer: Person) : (Calls.Ui) -> Calls.Ui {
    /**
     * Audio calls start on the speaker only if prefs.speakerDefault is set, while video calls
     * always do.
     */
    override fun invoke(it: Calls.Ui): Calls.Ui = Calls.Ui(
        phase = Calls.Phase.Dialing,
        id = null,
        media = media,
        outgoing = true,
        peerId = peer.id,
        peerName = peer.display,
        peerAvatar = peer.avatar,
        camOn = media == "video",
        speaker = media == "video" || Api.prefs.speakerDefault,
        note = "Calling…",
    )
}
