/*
 * Invoking it writes "chat" into the caller-owned sheet state, replacing any earlier value.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class OpenChatSheet(
    private val newSheet: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        newSheet.value = "chat"
    }
}
