package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class ReportDialogDetailsChange(
    private val details: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each edit is stored untrimmed; trimming is applied only at send time.
     */
    override fun invoke(p1: String) {
        reportDialogSetDetails(details, p1)
    }
}
