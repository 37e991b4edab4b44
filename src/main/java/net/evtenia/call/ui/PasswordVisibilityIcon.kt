/*
 * Draws the eye icon for a password field from a shared Boolean state, so both the icon and its
 * content description follow each toggle.
 */
package net.evtenia.call.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityIcon(
    private val showPassword: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // When the password is visible, the icon offers to hide it, showing the crossed-out eye
        // with "Hide"; otherwise it shows the open eye with "Show".
        Icon(
            if (showPassword.value) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
            if (showPassword.value) "Hide" else "Show",
            tint = Brand.muted,
        )
    }
}
