/*
 * Callback that passes each Boolean straight to Meetings.setAudioOnly.
 */
package net.evtenia.call.ui

import net.evtenia.call.Meetings

internal object MediaSheetAudioOnly : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { Meetings.setAudioOnly(value) }
}
