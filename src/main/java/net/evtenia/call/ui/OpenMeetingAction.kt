/*
 * Zero-argument callback that passes its stored link to onMeeting.
 */
package net.evtenia.call.ui

private class OpenMeetingAction(val onMeeting: (String) -> Unit, val link: String) : () -> Unit {
    override fun invoke() {
        onMeeting(link)
    }
}
