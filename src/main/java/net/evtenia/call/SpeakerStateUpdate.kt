package net.evtenia.call

/**
 * Reducer that changes only speaker and keeps every other UI field.
 */
internal class SpeakerStateUpdate(private val on: Boolean): (Calls.Ui) -> Calls.Ui { override fun invoke(it: Calls.Ui): Calls.Ui = it.copy(speaker = on) }
