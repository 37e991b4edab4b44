/*
 * Callable that passes u.media, read at each call, to its onAnswer handler.
 */
package net.evtenia.call.ui

import net.evtenia.call.Calls

@Suppress("FunctionName")
internal class AnswerMedia(
  private val onAnswer: (String) -> Unit,
  private val u: Calls.Ui,
) : () -> Unit {
  override fun invoke() {
    onAnswer(u.media)
  }
}
