/*
 * Flips one person's membership in the invitee list: it removes the id if present and adds it
 * otherwise.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import net.evtenia.call.Person

internal class InviteeToggleClick(
    private val invitees: SnapshotStateList<Long>,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        if (invitees.contains(person.id)) invitees.remove(person.id) else invitees.add(person.id)
    }
}
