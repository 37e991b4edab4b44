/*
 * Callback that writes each edited details text into the shared details state.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ReportDialogDetailsChange(
    private val details: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        details.value = it
    }
}
