/*
 * Reducer that sets only micOn and keeps every other UI field.
 */
package net.evtenia.call

internal class MicStateUpdate(private val on: Boolean): (Calls.Ui) -> Calls.Ui { override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(micOn = on) }
