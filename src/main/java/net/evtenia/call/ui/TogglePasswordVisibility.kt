/*
 * Flips the shared show-password flag on each call; the icon reading the same state redraws to
 * match.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(
    private val showPassword: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
        showPassword.value = !showPassword.value
    }
}
