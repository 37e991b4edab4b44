/*
 * Renders one lazy-list row that shows the stored string d as a small, faint, centered label.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class DateLabelItem(val d: String) {
    @Composable
    fun invoke(it: LazyItemScope) {
        // The text fills the row's width and gets 8dp above and below, which spaces the label from
        // the items around it.
        Text(d, Modifier.fillMaxWidth().padding(vertical = 8.dp), color = Brand.faint,
            textAlign = TextAlign.Center, style = MaterialTheme.typography.labelSmall)
    }
}
