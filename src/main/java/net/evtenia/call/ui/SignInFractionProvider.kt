/*
 * Supplies a constant two-thirds through a function, for callers expecting a Float.
 */
package net.evtenia.call.ui

internal object SignInFractionProvider : () -> Float {
    override fun invoke(): Float = 2f / 3f
}
