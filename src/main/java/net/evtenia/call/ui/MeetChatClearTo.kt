/*
 * Callback that resets chatTo to 0 and sets toMenu to false.
 */
package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

internal class MeetChatClearTo(
    private val toMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { chatTo.value = 0L; toMenu.value = false }
}
