/*
 * Draws the contacts section header; with no query it shows the count, so three contacts give "All
 * contacts · 3".
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import net.evtenia.call.Person

internal class ContactsSectionItem(private val q: String, private val contacts: List<Person>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section(if (q.isEmpty()) "All contacts · ${contacts.size}" else "Your contacts")
    }
}
