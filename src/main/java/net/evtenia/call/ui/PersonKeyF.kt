/*
 * Makes a key by prefixing the person's id with "f": id 7 gives "f7".
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal object PersonKeyF : (Person) -> Any {
    override fun invoke(it: Person) = "f" + it.id
}
