/*
 * Sets menu to message m only if m is not marked deleted, and otherwise does nothing.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Msg

private class SelectMsgIfNotDeleted(val m: Msg, val menu: MutableState<Msg?>) : () -> Unit {
    override fun invoke() {
        if (!m.deleted) menu.value = m
    }
}
