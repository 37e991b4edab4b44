/*
 * Maps a list index to the content type of the person at that index in items.
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal class ContactsFavouriteType(
    private val contentType: (Person) -> Any?,
    private val items: List<Person>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
