/*
 * Shows a pushed incoming call unless busy or already shown, then rings and starts signalling.
 */
package net.evtenia.call

internal fun runRingFromPush(callId: String, media: String, name: String, avatar: String?) {
    if (Calls.busy) return
    if (Calls.ui.value.id == callId) return
    Calls.set(RingFromPushUi(callId, media, name, avatar))
    val c = Calls.app
    Notifications.ring(c, callId, media, name)
    Signal.start()
}
