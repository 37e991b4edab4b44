/*
 * Wraps a fixed string so it can be drawn later as a Compose text element.
 */
package net.evtenia.call.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChipLabel(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
            Text(label)
    }
}
