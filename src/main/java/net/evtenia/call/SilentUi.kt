/*
 * Sets micSilent once the shared counter reaches 2 or more, read when the function is applied.
 */
package net.evtenia.call

import kotlin.jvm.internal.Ref

internal class SilentUi(private val silent: Ref.IntRef) : (Calls.Ui) -> Calls.Ui {
    override fun invoke(it: Calls.Ui): Calls.Ui {
        return it.copy(micSilent = silent.element >= 2)
    }
}
