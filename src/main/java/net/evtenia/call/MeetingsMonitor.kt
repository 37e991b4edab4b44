/*
 * Polls WebRTC stats for the publisher and subscriber connections every three seconds while the
 * meeting phase stays In, keeping the worst round trip, loss and jitter and summing the byte and
 * packet counters. It turns those running totals into per-interval rates through the caller's Ref
 * holders, which must be the same objects on every run. A lastAt of zero marks the first sample.
 * It grades the link into a Net level and smooths changes with the better/worse counters. It then
 * writes the stats and level into Meetings state and calls applyQuality.
 */
package net.evtenia.call

import android.os.SystemClock
import java.math.BigInteger
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.RTCStatsReport

/** 3s stats poll: quality ladder + hysteresis net banner. */
internal suspend fun CoroutineScope.runMonitor(
    lastAt: Ref.LongRef, lastLost: Ref.LongRef, lastRecv: Ref.LongRef,
    lastSent: Ref.LongRef, lastIn: Ref.LongRef,
    better: Ref.IntRef, worse: Ref.IntRef,
) {
    while (coroutineContext.isActive && Meetings.ui.value.phase == Meetings.Phase.In) {
        delay(3000)
        var rtt: Double? = null
        var loss = 0.0; var jitterMs: Double? = null
        var outAvail: Double? = null; var sent = 0L; var recv = 0L; var lost = 0L; var bIn = 0L
        for (pc in listOfNotNull(Meetings.pubPc, Meetings.subPc)) {
            // Bridges the callback-based getStats into the coroutine, so each connection is
            // queried in turn.
            val rep = suspendCancellableCoroutine<RTCStatsReport> { c -> pc.getStats { c.resume(it) } }
            for ((_, s) in rep.statsMap) {
                val m = s.members
                when (s.type) {
                    "candidate-pair" -> if (m["state"] == "succeeded" && m["nominated"] == true) {
                        (m["currentRoundTripTime"] as? Double)?.let { rtt = maxOf(rtt ?: 0.0, it * 1000) }
                        (m["availableOutgoingBitrate"] as? Double)?.let { outAvail = it }
                    }
                    "remote-inbound-rtp" -> (m["fractionLost"] as? Double)?.let { loss = maxOf(loss, it * 100) }
                    "inbound-rtp" -> {
                        lost += big(m["packetsLost"]); recv += big(m["packetsReceived"])
                        bIn += big(m["bytesReceived"])
                        (m["jitter"] as? Double)?.let { jitterMs = maxOf(jitterMs ?: 0.0, it * 1000) }
                    }
                    "outbound-rtp" -> sent += big(m["bytesSent"])
                }
            }
        }
        val now = SystemClock.elapsedRealtime()
        // When lastAt is zero there is no earlier sample, so dt stays 0 and no rates are computed
        // this round.
        val dt = if (lastAt.element > 0) (now - lastAt.element) / 1000.0 else 0.0
        val dLost = lost - lastLost.element; val dRecv = recv - lastRecv.element
        // Loss comes from the counters since the last poll, so 5 lost and 95 received gives 5%.
        // The larger of this and fractionLost wins.
        val lossRt = if (dRecv + dLost > 0 && lastAt.element > 0)
            dLost * 100.0 / (dRecv + dLost) else 0.0; loss = maxOf(loss, lossRt)
        var sendKbps: Int? = null; var recvKbps: Int? = null
        if (dt > 0) {
            // Converts bytes to kilobits per second, so 375,000 bytes over 3 s gives 1000 kbps.
            sendKbps = (((sent - lastSent.element) * 8) / 1000.0 / dt).toInt()
            recvKbps = (((bIn - lastIn.element) * 8) / 1000.0 / dt).toInt()
        }
        lastLost.element = lost; lastRecv.element = recv; lastSent.element = sent
        lastIn.element = bIn; lastAt.element = now
        val rttV = rtt ?: 0.0

        var net = when {
            // The levels are checked from worst to best, so the first threshold crossed decides;
            // outAvail is in bits per second.
            rttV > 800 || loss > 15 || (outAvail?.let { it < 150_000 } ?: false) -> Meetings.Net.VeryWeak
            rttV > 400 || loss > 6 || (jitterMs ?: 0.0) > 80 ||
                (outAvail?.let { it < 500_000 } ?: false) -> Meetings.Net.Weak
            rttV > 200 || loss > 2 -> Meetings.Net.Good
            else -> Meetings.Net.Excellent
        }
        // Hysteresis: degrade fast (2 bad), recover slow (4 good).
        val prev = Meetings.ui.value.net
        if (prev != null) {
            when {
                // A worse level is shown only on the second worse poll in a row; until then prev
                // is kept.
                net.ordinal > prev.ordinal -> { better.element = 0; worse.element++
                    if (worse.element < 2) net = prev else worse.element = 0 }
                // Recovery needs four better polls in a row and then moves only one level up from
                // prev, even if the measured level is higher.
                net.ordinal < prev.ordinal -> { worse.element = 0; better.element++
                    net = if (better.element >= 4) { better.element = 0
                        Meetings.Net.values()[prev.ordinal - 1] } else prev }
                else -> { worse.element = 0; better.element = 0 }
            }
        }
        // Audio-only is forced only while the quality preference is "auto" and the smoothed level
        // is VeryWeak.
        val autoForced = Api.prefs.mQuality == "auto" && net == Meetings.Net.VeryWeak
        Meetings.set {
            cur -> cur.copy(
                stats = Meetings.NetStats(rtt = rtt?.toInt(), loss = loss, jitter = jitterMs?.toInt(),
                sendKbps = sendKbps, recvKbps = recvKbps, budgetKbps = outAvail?.let { (it / 1000).toInt() }),
                autoAudioOnly = autoForced, net = net,
            )
        }
        Meetings.applyQuality()
    }
}

/**
 * Missing or non-numeric counters count as 0.
 */
private fun big(v: Any?): Long = when (v) {
    is Number -> v.toLong()
    is BigInteger -> v.toLong()
    else -> 0L
}
