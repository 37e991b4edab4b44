/*
 * Row content that labels the report action, shown in the error colour.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ReportDialogLabel(
    private val block: Boolean?,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Only a true block gives the block wording; false or null gives send report.
        Text(
            if (block == true) "Report & block" else "Send report",
            color = Brand.err,
        )
    }
}
