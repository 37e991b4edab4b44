package net.evtenia.call

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

/** Adapts a one-shot RTCStats collection callback into a suspending continuation. */
internal class StatsReportCallback(val k: CancellableContinuation<RTCStatsReport>) : RTCStatsCollectorCallback {
    /**
     * A continuation resumes only once, so a second delivery would make resume throw.
     */
    override fun onStatsDelivered(report: RTCStatsReport) { k.resume(report) }
}
