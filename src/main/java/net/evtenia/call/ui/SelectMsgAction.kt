/*
 * Marks message m as the selection by storing it in the menu state.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Msg

private class SelectMsgAction(val m: Msg, val menu: MutableState<Msg?>) : () -> Unit {
    override fun invoke() {
        menu.value = m
    }
}
