/*
 * Maps a call UI state to a copy with flag cleared.
 */
package net.evtenia.call

internal object ClearFlagUi : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(flag = false)
}
