/*
 * Composable button label that reads "Create" for instant meetings and "Schedule" otherwise, drawn
 * in Brand.faint when past is true, else Brand.indigo.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

private class CreateOrScheduleLabel(private val instant: Boolean, private val past: Boolean) {
    @Composable operator fun invoke(scope: RowScope) { Text(if (instant) "Create" else "Schedule", color = if (past) Brand.faint else Brand.indigo, fontWeight = FontWeight.SemiBold) }
}
