/*
 * Handles edits to the host field by storing the new text.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Check

class HostChangedAction(
    private val hostState: MutableState<String>,
    private val checkState: MutableState<Check>
) : (String) -> Unit {
    override fun invoke(it: String) {
        MainActivity.appSetHost(hostState, it)
        // A finished result no longer matches the edited text, so it returns to Idle, while a
        // running check stays Busy.
        if (MainActivity.appGetCheck(checkState) !is Check.Busy)
            MainActivity.appSetCheck(checkState, Check.Idle)
    }
}
