/*
 * Renders the invite section of the scheduling form: a header with a count, a note, and one row
 * per contact whose tap or checkbox edits the shared invitees list of contact ids. Both handlers
 * are remembered per contact. Because the list is snapshot state, each edit recomposes the header
 * count and every checkbox.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.evtenia.call.Person

/** Invitee attendee-list column. */
@Composable
internal fun ColumnScope.ScheduleInviteContent(
    invitees: SnapshotStateList<Long>,
    contacts: List<Person>
) {
    // The count suffix appears only once someone is invited; two invitees give "INVITE · 2".
    Label("INVITE" + if (invitees.isEmpty()) "" else " · ${invitees.size}")
    Text(
        "They get the invitation in their AlphaCall chat, plus a reminder 10 minutes before.",
        style = MaterialTheme.typography.bodySmall,
        color = Brand.muted
    )
    Spacer(Modifier.height(6.dp))
    // With no contacts only this hint shows, and the forEach below draws nothing.
    if (contacts.isEmpty()) {
        Text(
            "No contacts yet — you can share the invitation after creating it.",
            style = MaterialTheme.typography.bodySmall,
            color = Brand.faint
        )
    }
    // remember(c) keeps one handler object per contact across recompositions, so the row and
    // checkbox handlers stay the same while invitees changes.
    contacts.forEach { c ->
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember(c) { InviteToggleAction(invitees, c) })
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(c.display, c.avatar, 34.dp, null, c.gender)
            Spacer(Modifier.width(10.dp))
            Text(c.display, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Checked state is derived from membership on each recomposition, so row taps and
            // checkbox taps always show the same state.
            Checkbox(
                checked = c.id in invitees,
                onCheckedChange = remember(c) { InviteCheckAction(invitees, c) },
                colors = CheckboxDefaults.colors(checkedColor = Brand.indigo)
            )
        }
    }
}

/** A tap on a contact's row adds it to the invitees, or takes it out again. */
internal class InviteToggleAction(private val invitees: SnapshotStateList<Long>, private val c: Person) : () -> Unit {
    /**
     * Toggles membership: a present id is removed, otherwise it is appended at the end.
     */
    override fun invoke() { if (c.id in invitees) invitees.remove(c.id) else invitees.add(c.id) }
}

/** The contact's checkbox: checked adds it once, unchecked takes it out. */
internal class InviteCheckAction(private val invitees: SnapshotStateList<Long>, private val c: Person) : (Boolean) -> Unit {
    /**
     * Unlike the toggle, this acts on the requested state: the presence check stops a checked
     * event from adding the same id twice, and unchecking an absent id changes nothing.
     */
    override fun invoke(on: Boolean) { if (!on) invitees.remove(c.id) else if (c.id !in invitees) invitees.add(c.id) }
}
