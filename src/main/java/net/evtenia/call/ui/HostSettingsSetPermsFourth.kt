package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object HostSettingsSetPermsFourth : (Boolean) -> Unit {
    /**
     * Only canWb is passed here; no other permission argument is given.
     */
    override fun invoke(value: Boolean) = Meetings.setPerms(canWb = value)
}
