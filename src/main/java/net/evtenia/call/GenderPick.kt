/*
 * Zero-argument callable that passes its stored gender string to onPick.
 */
package net.evtenia.call

internal class GenderPick(
    private val onPick: (String) -> Unit,
    private val g: String
) : () -> Unit { override fun invoke() { onPick(g) } }
