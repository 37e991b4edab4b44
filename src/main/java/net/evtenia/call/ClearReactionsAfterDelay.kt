package net.evtenia.call

import kotlinx.coroutines.delay

/** Prunes reactions after a short delay. */
private suspend fun clearReactionsAfterDelay() {
    // Waiting 200 ms past the 4000 ms window lets reactions shown before this call expire.
    delay(4200)
    Meetings.set(KeepRecentReactions)
}
