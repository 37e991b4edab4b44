/*
 * A click handler that clears the out flag, so it is already false when onSignOut runs.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class SignOutAction(
    private val onSignOut: () -> Unit,
    private val out: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        out.value = false; onSignOut()
    }
}
