package net.evtenia.call.ui

/**
 * One shared do-nothing callback; as a singleton its identity never changes between uses.
 */
@Suppress("FunctionName")
internal object NoOpAction : () -> Unit {
  override fun invoke() {
  }
}
