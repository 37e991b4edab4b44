package net.evtenia.call

import kotlinx.coroutines.CoroutineScope

/**
 * Event handling runs in this scope, so cancelling it stops the handling.
 */
private suspend fun CoroutineScope.collectMeetingEvents() {
    val scope = this
    // The events flow is hot: this only ends when the scope is cancelled.
    Signal.events.collect { j -> Meetings.onEvent(scope, j) }
}
