/*
 * A (String) -> Unit callback storing each received string in pw, unchanged.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

private class SchedulePwChanged(
    private val pw: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        pw.value = it
    }
}
