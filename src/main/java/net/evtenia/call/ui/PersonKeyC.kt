/*
 * Makes a key by prefixing the person's id with "c": id 7 gives "c7".
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal object PersonKeyC : (Person) -> Any {
    override fun invoke(it: Person) = "c" + it.id
}
