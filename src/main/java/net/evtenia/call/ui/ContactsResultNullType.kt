/*
 * Ignores its argument and always returns null.
 */
package net.evtenia.call.ui

internal object ContactsResultNullType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
