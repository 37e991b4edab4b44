/*
 * Draws the placeholder for an empty contacts list, choosing the title and the hint from the
 * loading flag and the query.
 */
package net.evtenia.call.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ContactsEmptyItem(private val loading: Boolean, private val q: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Empty(
            when {
                loading -> "Loading…"
                q.isNotEmpty() -> "Nobody called “$q” — try a username or an extension"
                else -> "No contacts yet"
            },
            if (q.isEmpty() && !loading)
                "Search above for people on this server and add them — then call them with one tap."
            else null,
        )
    }
}
