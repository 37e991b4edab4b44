/*
 * Stores the given strings, joined by single spaces, as the safety text.
 */
package net.evtenia.call

internal class SafetyUi(private val g: List<String>) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui =
        it.copy(safety = g.joinToString(" "))
}
