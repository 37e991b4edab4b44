/*
 * A shared no-op callback for slots that require an action.
 */
package net.evtenia.call.ui

internal object SignInEmptyAction : () -> Unit {
    override fun invoke(): Unit = Unit
}
