/*
 * Dismisses the sheet, then either opens a chat with the person or starts an audio call, as chosen
 * by the chat flag fixed at construction.
 */
package net.evtenia.call.ui

import net.evtenia.call.Person

internal class NewCallSheetChatOrCall(
    private val onDismiss: () -> Unit,
    private val chat: Boolean,
    private val x: HomeExtras,
    private val person: Person,
    private val onCall: (Person, String) -> Unit
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        if (chat) {
            x.onChat(person)
        } else {
            onCall(person, "audio")
        }
    }
}
