/*
 * Public entry point that stops the preview through Meetings.stopPreviewNow.
 */
package net.evtenia.call

fun meetingsStopPreview() = Meetings.stopPreviewNow()
