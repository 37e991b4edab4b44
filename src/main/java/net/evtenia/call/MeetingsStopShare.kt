/*
 * Stops a running screen share, passing fromMeeting = true, unlike the start path.
 */
package net.evtenia.call

fun meetingsStopShare() = Meetings.stopShareNow(fromMeeting = true)
