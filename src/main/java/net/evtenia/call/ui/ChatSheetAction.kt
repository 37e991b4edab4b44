/*
 * A click handler that nulls the sheet state to close it, then hands the person to extras.onChat.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Person

internal class ChatSheetAction(
    private val p: Person,
    private val extras: HomeExtras,
    private val sheet: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() {
        sheet.value = null; extras.onChat(p)
    }
}
