package net.evtenia.call

import android.media.projection.MediaProjection

// Stops the screen share when the projection ends.
internal class ShareCaptureCallback : MediaProjection.Callback() { override fun onStop() { Meetings.stopShare() } }
