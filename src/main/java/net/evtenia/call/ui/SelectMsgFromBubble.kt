/*
 * When invoked, sets the shared menu state to message m.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Msg

private class SelectMsgFromBubble(val m: Msg, val menu: MutableState<Msg?>) : () -> Unit {
    override fun invoke() {
        menu.value = m
    }
}
