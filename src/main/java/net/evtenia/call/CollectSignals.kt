package net.evtenia.call

import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until Signal.events completes, passing this scope to the collector.
 */
internal suspend fun CoroutineScope.collectSignals() { Signal.events.collect(CallSignalCollector(this)) }
