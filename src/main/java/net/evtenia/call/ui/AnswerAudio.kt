/*
 * Callable that passes the fixed string "audio" to its onAnswer handler.
 */
package net.evtenia.call.ui

@Suppress("FunctionName")
internal class AnswerAudio(private val onAnswer: (String) -> Unit) : () -> Unit {
  override fun invoke() {
    onAnswer("audio")
  }
}
