/*
 * Callback that forwards each invocation to Meetings.lowerAll.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object HostSettingsLowerAll : () -> Unit {
    override fun invoke() = Meetings.lowerAll()
}
