/*
 * On click, the fixed key k replaces whatever reason was chosen before.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ReportDialogReasonPickOther(
    private val k: String,
    private val reason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reason.value = k
    }
}
