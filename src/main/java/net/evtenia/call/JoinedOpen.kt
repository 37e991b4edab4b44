/*
 * Suspends on the given Janus's open() and returns whatever it returns.
 */
package net.evtenia.call

private suspend fun joinedOpen(janus: Janus) = janus.open()
