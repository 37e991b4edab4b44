package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Person

/** Shows the sheet for the picked person. */
internal class PersonSelected(
    private val sheet: MutableState<Person?>
) : (Person) -> Unit {

    /**
     * Overwrites any person already held, so the latest pick wins.
     */
    override fun invoke(it: Person) {
        sheet.value = it
    }
}
