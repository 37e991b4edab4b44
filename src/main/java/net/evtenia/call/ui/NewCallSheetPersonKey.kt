/*
 * Supplies a person's id as the key for that person's item.
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal object NewCallSheetPersonKey : (Person) -> Any {
    override fun invoke(p: Person): Any = p.id
}
