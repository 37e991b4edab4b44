/*
 * Makes a key by prefixing the person's id with "r": id 7 gives "r7".
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal object PersonKeyR : (Person) -> Any {
    override fun invoke(it: Person) = "r" + it.id
}
