/*
 * Deletes one recent-call entry through the callback, then clears the shared state so its
 * confirmation closes.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.CallLog

internal class RecentsDeleteAction(
    private val onDelete: (CallLog) -> Unit,
    private val c: CallLog,
    private val confirm: MutableState<CallLog?>,
) : () -> Unit {
    override fun invoke(): Unit {
        onDelete(c)
        confirm.value = null
    }
}
