/*
 * Closes the delete confirmation by clearing the shared pending entry, leaving the call log
 * untouched.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.CallLog

internal class RecentsDismissAction(
    private val confirm: MutableState<CallLog?>,
) : () -> Unit {
    override fun invoke(): Unit {
        confirm.value = null
    }
}
