/*
 * Clears the search by sending an empty query to onQuery.
 */
package net.evtenia.call.ui

internal class ClearSearchAction(private val onQuery: (String) -> Unit) {
    operator fun invoke() = onQuery("")
}
