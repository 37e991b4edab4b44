/*
 * Reducer that sets only camOn and keeps every other UI field.
 */
package net.evtenia.call

internal class CamStateUpdate(private val on: Boolean): (Calls.Ui) -> Calls.Ui { override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(camOn = on) }
