/*
 * A callable that removes one contact through Api, then reloads the contact list.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class DeleteContact(
    private val activity: MainActivity,
    private val contacts: MutableState<List<Person>>,
    private val loading: MutableState<Boolean>
) : (Person) -> Unit {
    override fun invoke(p: Person) {
        activity.lifecycleScope.launch {
            // Errors are discarded, so the reload runs whether or not the removal succeeded.
            runCatching { Api.removeContact(p.id) }
            refreshContacts(activity, contacts, loading)
        }
    }
}
