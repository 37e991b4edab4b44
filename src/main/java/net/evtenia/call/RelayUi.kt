/*
 * Sets relay from a shared boolean reference, read when the function is applied.
 */
package net.evtenia.call

import kotlin.jvm.internal.Ref

internal class RelayUi(private val relay: Ref.BooleanRef) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui =
        it.copy(relay = relay.element)
}
