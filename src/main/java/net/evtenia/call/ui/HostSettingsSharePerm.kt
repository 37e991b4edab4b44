package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object HostSettingsSharePerm : (Boolean) -> Unit {
    /**
     * Only the share permission is passed here; no other permission argument is given.
     */
    override fun invoke(value: Boolean) = Meetings.setPerms(share = if (value) "all" else "hosts")
}
