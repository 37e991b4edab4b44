/*
 * Callback that passes each Boolean straight to Meetings.setPtt.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object MediaSheetPtt : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { Meetings.setPtt(value) }
}
