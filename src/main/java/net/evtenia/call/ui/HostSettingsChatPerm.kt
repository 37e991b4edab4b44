package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object HostSettingsChatPerm : (Boolean) -> Unit {
    /**
     * Only the chat permission is passed here; no other permission argument is given.
     */
    override fun invoke(value: Boolean) = Meetings.setPerms(chat = if (value) "all" else "hosts")
}
