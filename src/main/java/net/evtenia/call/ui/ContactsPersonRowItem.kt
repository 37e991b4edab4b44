/*
 * Draws the row at index i of items through PersonRow. Unlike the favourite and mine rows, it also
 * passes onAdd, which may be null. The index i must be valid for items.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.evtenia.call.Person

internal class ContactsPersonRowItem(
    private val items: List<Person>,
    private val onCall: (Person, String) -> Unit,
    private val onOpen: (Person) -> Unit,
    private val onAdd: ((Person) -> Unit)?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        PersonRow(p, onCall, onOpen, onAdd)
    }
}
