package net.evtenia.call.ui

/**
 * One shared do-nothing callback; as a singleton its identity never changes between uses.
 * Shared handler that does nothing; a single object serves every use.
 */
@Suppress("FunctionName")
internal object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
