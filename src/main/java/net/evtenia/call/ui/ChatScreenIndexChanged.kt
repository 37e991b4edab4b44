/*
 * A no-op Int callback that takes an index and discards it.
 */
package net.evtenia.call.ui

private object ChatScreenIndexChanged : (Int) -> Unit {
    override fun invoke(idx: Int) {
        // Intentionally does nothing.
    }
}
