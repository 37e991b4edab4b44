/*
 * Builds a fresh Incoming call UI from push fields and discards the prior state; peerId is 0
 * because none is given, and flag is false.
 */
package net.evtenia.call

internal class RingFromPushUi(
    private val callId: String,
    private val media: String,
    private val name: String,
    private val avatar: String?,
) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui {
        return Calls.Ui(phase = Calls.Phase.Incoming, id = callId, media = media, false,
            peerId = 0L, peerName = name, peerAvatar = avatar,
            note = if (media == "video") "Incoming video call" else "Incoming voice call")
    }
}
