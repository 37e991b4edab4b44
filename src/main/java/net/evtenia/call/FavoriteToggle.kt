/*
 * A callable that flips a contact's favorite flag on the server, then reloads the contact list.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class FavoriteToggle(
    private val activity: MainActivity,
    private val contacts: MutableState<List<Person>>,
    private val loading: MutableState<Boolean>
) : (Person) -> Unit {
    override fun invoke(p: Person) {
        activity.lifecycleScope.launch {
            // Sends the negation of p's current flag, and any failure is swallowed before the
            // reload.
            runCatching { Api.favorite(p.id, !p.favorite) }
            refreshContacts(activity, contacts, loading)
        }
    }
}
