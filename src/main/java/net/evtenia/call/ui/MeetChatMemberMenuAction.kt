package net.evtenia.call.ui

import androidx.compose.runtime.MutableState

import net.evtenia.call.Meetings

/**
 * chatTo is shared outside this class, while each menu passes its own open flag.
 */
internal class MeetChatMemberMenuAction(
    private val p: Meetings.Member,
    private val toMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Direct the chat to this member and close the menu
        chatTo.value = p.pid
        toMenu.value = false
    }
}
