/*
 * Wraps the supplied onDetails callback and calls it, adding nothing else.
 */
package net.evtenia.call.ui

internal class PersonRowDetails(private val onDetails: () -> Unit) : () -> Unit { override fun invoke() { onDetails() } }
