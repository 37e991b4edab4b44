/*
 * Selection-change callback that adds the person's id to the shared picked list when given true
 * and removes it when given false.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

import net.evtenia.call.Person

private class PersonPickSwitch(private val picked: SnapshotStateList<Long>, private val person: Person) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        if (selected) {
            picked.add(person.id)
        } else {
            picked.remove(person.id)
        }
    }
}
