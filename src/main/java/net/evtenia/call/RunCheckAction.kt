/*
 * Starts a server check by handing the host, check and info states to MainActivity.appRunCheck,
 * which does the work.
 */
package net.evtenia.call

import androidx.compose.runtime.MutableState
import net.evtenia.call.ui.Check

class RunCheckAction(
    private val activity: MainActivity,
    private val hostState: MutableState<String>,
    private val checkState: MutableState<Check>,
    private val infoState: MutableState<ServerInfo?>
) : () -> Unit {
    override fun invoke() {
        MainActivity.appRunCheck(activity, hostState, checkState, infoState)
    }
}
