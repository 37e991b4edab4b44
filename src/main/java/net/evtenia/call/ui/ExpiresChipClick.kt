/*
 * Selects one link-expiry option by writing its stored key into the shared expiry holder.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class ExpiresChipClick(
    private val key: String,
    private val expiresDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        expiresDelegate.value = key
    }
}
