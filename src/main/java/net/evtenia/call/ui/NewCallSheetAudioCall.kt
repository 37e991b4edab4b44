/*
 * Dismisses the sheet, then starts a call with the held person, always in "audio" mode.
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal class NewCallSheetAudioCall(
    private val onDismiss: () -> Unit,
    private val onCall: (Person, String) -> Unit,
    private val person: Person
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onCall(person, "audio")
    }
}
