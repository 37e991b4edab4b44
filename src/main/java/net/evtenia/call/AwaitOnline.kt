package net.evtenia.call

import kotlinx.coroutines.flow.first

/** Suspends until the signaling connection is online. */
class AwaitOnline {
    /**
     * Has no timeout of its own and returns the first Online state seen.
     */
    suspend fun run(): Signal.State = Signal.state.first { it == Signal.State.Online }
}
