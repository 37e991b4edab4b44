/*
 * Builds one dropdown entry per REPEATS value/label pair; clicking one writes its value into the
 * caller-owned repeat state and sets repeatMenu to false to close the menu.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.ScheduleRepeatItems(
    repeat: MutableState<String>,
    repeatMenu: MutableState<Boolean>,
) {
    // Entries appear in the iteration order of REPEATS.
    REPEATS.forEach { (value, labelText) ->
        val selectRepeat = remember(value) { { repeat.value = value; repeatMenu.value = false } }
        DropdownMenuItem(
            text = { Text(labelText) },
            onClick = selectRepeat,
            // The check mark is shown only next to the currently selected option
            trailingIcon = {
                if (value == repeat.value) {
                    // Null content description marks the icon as decorative.
                    Icon(Icons.check, null, tint = Brand.indigo)
                }
            },
        )
    }
}
