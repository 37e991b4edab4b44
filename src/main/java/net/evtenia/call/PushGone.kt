package net.evtenia.call

/**
 * An incoming call is gone: stop its ringer, forget it, and dismiss the
 * incoming screen if that screen is still showing this call unanswered.
 */
internal fun runPushGone(callId: String) {
    val c = Calls.app
    // The ringer stops first, so it halts even when the screen shows another call.
    Notifications.stopRinging(c, callId)
    Calls.incoming.remove(callId)
    if (Calls.ui.value.id == callId && Calls.ui.value.phase == Calls.Phase.Incoming) {
        Calls.idle()   // unanswered → dismiss the incoming screen
    }
    // A call past the incoming phase keeps its UI state.
}
