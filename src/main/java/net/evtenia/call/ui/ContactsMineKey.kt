/*
 * Turns a per-person key function into a lookup by index into items.
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal class ContactsMineKey(
    private val key: (Person) -> Any,
    private val items: List<Person>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(items[i])
}
