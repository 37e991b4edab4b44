/*
 * Maps a call UI state to a copy with flag set.
 */
package net.evtenia.call

internal object TrueFlagUi : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(flag = true)
}
