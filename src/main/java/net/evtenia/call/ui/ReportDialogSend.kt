/*
 * Reads both states when clicked and passes the reason and trimmed details to onSend, so
 * whitespace-only details arrive empty.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ReportDialogSend(
    private val onSend: (String, String) -> Unit,
    private val reason: MutableState<String>,
    private val details: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSend(reason.value, details.value.trim())
    }
}
