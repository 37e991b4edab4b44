/*
 * Adds or removes one person's id in the invitee list, following the new on or off value passed
 * in.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import net.evtenia.call.Person

internal class InviteeSwitchChange(
    private val invitees: SnapshotStateList<Long>,
    private val person: Person,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        if (on) invitees.add(person.id) else invitees.remove(person.id)
    }
}
