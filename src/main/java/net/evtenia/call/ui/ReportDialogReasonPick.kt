/*
 * Click callback that stores its fixed key k as the chosen reason.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ReportDialogReasonPick(
    private val k: String,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reason.value = k
    }
}
