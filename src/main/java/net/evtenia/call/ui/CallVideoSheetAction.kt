/*
 * A no-argument click handler that nulls the sheet state to close it, then passes the person and
 * "video" to onCall.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState
import net.evtenia.call.Person

internal class CallVideoSheetAction(
    private val p: Person,
    private val onCall: (Person, String) -> Unit,
    private val sheet: MutableState<Person?>,
) : () -> Unit {
    override fun invoke() {
        sheet.value = null; onCall(p, "video")
    }
}
