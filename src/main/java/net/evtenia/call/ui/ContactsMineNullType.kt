/*
 * Ignores its argument and always returns null.
 */
package net.evtenia.call.ui

internal object ContactsMineNullType : (Any) -> Nothing? {
    override fun invoke(it: Any): Nothing? = null
}
