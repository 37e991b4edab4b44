/*
 * Click callback that flips the person's membership in picked: an id already present is removed,
 * and an absent one is added.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import net.evtenia.call.Person

private class PersonPickToggle(private val picked: SnapshotStateList<Long>, private val person: Person) : () -> Unit {
    override fun invoke() {
        if (picked.contains(person.id)) {
            picked.remove(person.id)
        } else {
            picked.add(person.id)
        }
    }
}
