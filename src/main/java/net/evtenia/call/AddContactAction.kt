/*
 * Adds a tapped search result as a contact on the activity's lifecycle scope, toasting any
 * failure, then reloads contacts and flags the row only if the add succeeded.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** People search rows: tap to add. */
internal class AddContactAction(
    private val activity: MainActivity,
    private val contacts: MutableState<List<Person>>,
    private val loading: MutableState<Boolean>,
    private val results: MutableState<List<Person>>,
) : (Person) -> Unit {
    override fun invoke(p: Person) {
        activity.lifecycleScope.launch {
            val added = runCatching { Api.addContact(p.id) }.onFailure { e ->
                activity.toast(e.message ?: "Could not add.")
            }.isSuccess
            // Runs whether or not the add failed, so the contact list is reloaded either way.
            refreshContacts(activity, contacts, loading)
            // mark added, only when the server took it
            if (added) results.value = results.value.map { if (it.id == p.id) it.copy(contact = true) else it }
        }
    }
}
