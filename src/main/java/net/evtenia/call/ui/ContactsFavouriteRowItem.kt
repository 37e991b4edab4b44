/*
 * Draws the row at index i of items by passing that person and the call and open callbacks to
 * PersonRow, which shows no add action.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.evtenia.call.Person

internal class ContactsFavouriteRowItem(
    private val items: List<Person>,
    private val onCall: (Person, String) -> Unit,
    private val onOpen: (Person) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        PersonRow(p, onCall, onOpen)
    }
}
