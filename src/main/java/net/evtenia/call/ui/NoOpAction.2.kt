package net.evtenia.call.ui

/**
 * Shared handler that does nothing; a single object serves every use.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {
    }
}
