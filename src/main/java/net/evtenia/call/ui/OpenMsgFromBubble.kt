/*
 * Captures onOpen and message m, and each invocation forwards m to onOpen.
 */
package net.evtenia.call.ui

import net.evtenia.call.Msg

private class OpenMsgFromBubble(val onOpen: (Msg) -> Unit, val m: Msg) : () -> Unit {
    override fun invoke() {
        onOpen(m)
    }
}
