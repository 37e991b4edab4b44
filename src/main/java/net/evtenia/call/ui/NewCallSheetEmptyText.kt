/*
 * Shows the placeholder text for an empty people list, with wording that depends on the current
 * search text.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class NewCallSheetEmptyText(
    private val t: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Text shorter than two characters, such as "" or "a", gets the contacts hint; "ab" or
        // longer reports that nobody matches that text.
        Text(
            if (t.length < 2) "Your contacts appear here — or search everyone on the server." else "Nobody matches “$t”.",
            Modifier.padding(16.dp),
            color = Brand.muted
        )
    }
}
