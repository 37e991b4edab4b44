/*
 * Renders the WHEN, LENGTH and REPEAT sections of a scheduling form inside a column, reading and
 * writing only the state holders given to the constructor. Tapping the date or time chip just sets
 * pickDate or pickTime to true. Nothing here reads those flags back or changes startMs. Duration
 * chips write a minute count to duration. The repeat dropdown stores one of four keys in repeat
 * and clears repeatMenu when it closes. The past flag comes from the caller and only adds a
 * warning line.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Event
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The caller owns every state holder, so changes made here reach the caller's recomposition
 * directly.
 */
private class ScheduleColumnContent(
    private val past: Boolean,
    private val startMs: MutableLongState,
    private val pickDate: MutableState<Boolean>,
    private val pickTime: MutableState<Boolean>,
    private val duration: MutableIntState,
    private val repeat: MutableState<String>,
    private val repeatMenu: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Label("WHEN")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Formats startMs in the device's default time zone and locale, and a new formatter is
            // built on each recomposition.
            val df = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())
            // Weights 1.3 and 1 give the date chip about 57% (1.3 / 2.3) of the row width left
            // after the 8dp gap.
            Chip(Icons.Rounded.Event, df.format(Date(startMs.longValue)), Modifier.weight(1.3f), onClick = { pickDate.value = true })
            // HH is 24-hour time, so a start time of 2:05 pm shows as 14:05.
            val tf = SimpleDateFormat("HH:mm", Locale.getDefault())
            Chip(Icons.Rounded.Schedule, tf.format(Date(startMs.longValue)), Modifier.weight(1f), onClick = { pickTime.value = true })
        }
        // Only adds the warning, and the chips stay usable so a later time can be chosen.
        if (past) {
            Text("That time has passed — pick a later one.", color = Brand.err, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(12.dp))
        Label("LENGTH")
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // A chip shows as selected only on an exact match, so a duration of 20 leaves all six
            // chips unselected. The row does not scroll.
            listOf(15, 30, 45, 60, 90, 120).forEach { m ->
                val sel = duration.intValue == m
                // Clicking always writes m, so tapping the chip that is already selected does not
                // clear it.
                FilterChip(
                    selected = sel, onClick = { duration.intValue = m },
                    label = DurationLabel(m),
                    shape = CircleShape,
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Brand.indigo, selectedLabelColor = Color.White),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Label("REPEAT")
        // The Box lets the dropdown open from the chip's top-left corner.
        Box(contentAlignment = Alignment.TopStart) {
            // Because the click toggles the flag, tapping the chip while the menu is open closes
            // it.
            Chip(Icons.Rounded.Repeat, repeatLabel(repeat.value), Modifier.fillMaxWidth(), onClick = { repeatMenu.value = !repeatMenu.value })
            DropdownMenu(expanded = repeatMenu.value, onDismissRequest = { repeatMenu.value = false }, modifier = Modifier.background(Color.White)) {
                // Stores the key (for example "weekly"), not the visible label, and the chip turns
                // it back into text through repeatLabel.
                listOf("none" to "Does not repeat", "daily" to "Daily", "weekly" to "Weekly", "monthly" to "Monthly").forEach { (key, lbl) ->
                    DropdownMenuItem(text = { Text(lbl) }, onClick = { repeat.value = key; repeatMenu.value = false })
                }
            }
        }
    }
}
