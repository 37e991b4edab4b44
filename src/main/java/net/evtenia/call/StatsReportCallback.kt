/*
 * Resumes a suspended coroutine with the stats report WebRTC delivers, turning the callback-based
 * stats request into a suspending result.
 */
package net.evtenia.call

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class StatsReportCallback(private val k: CancellableContinuation<RTCStatsReport>) :
    RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) { k.resume(report) }
}
