package net.evtenia.call

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Event handling runs in this scope, so cancelling it stops the handling.
 */
internal suspend fun CoroutineScope.collectMeetingEvents() {
    val scope = this
    // The events flow is hot: this only ends when the scope is cancelled.
    Signal.events.collect { j -> scope.launch { Meetings.onSignal(j) } }
}
