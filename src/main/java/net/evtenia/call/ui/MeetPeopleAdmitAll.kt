/*
 * Draws the waiting-room header row in a lazy list: a faint label that takes the spare width, and
 * an Admit all button that reports through the onAdmit callback given at construction.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MeetPeopleAdmitAll(private val onAdmit: (lid: String, admit: Boolean) -> Unit) {
    @Composable
    operator fun invoke(
        `$this$item`: LazyItemScope
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("WAITING ROOM", modifier = Modifier
                .weight(1f)
                .padding(top = 10.dp, bottom = 4.dp), color = Brand.faint, style =
                MaterialTheme.typography.labelMedium)
            // Sends "*" instead of a single knock's lid, with admit true, and leaves it to the
            // callback to decide how to treat it.
            TextButton(
                { onAdmit("*", true) },
                content = { Text("Admit all", color = Brand.indigo) }
            )
        }
    }
}
