/*
 * Polls the current peer connection for WebRTC stats, folding every entry by type into round-trip
 * time, jitter, loss, byte counters, the chosen candidate path and microphone level. Cumulative
 * byte counters become kbps by diffing against the previous round, which the caller keeps in the
 * LongRef holders so values survive between rounds. The IntRef counts consecutive near-silent
 * rounds to detect a dead microphone. Results update Calls state and are sent as a call.stats
 * message. The loop ends when the scope is cancelled or no peer connection exists.
 */
package net.evtenia.call

import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.math.BigInteger
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.webrtc.RTCStatsReport

// Every 5 s reads the WebRTC stats, updates the call state and reports the figures over signalling.
internal suspend fun CoroutineScope.statsLoop(lastAt: LongRef, lastBytes: LongRef, lastAIn: LongRef, lastAOut: LongRef, silent: IntRef) {
  while (isActive) {
    delay(5000)
    // Returns rather than skipping, so the whole loop stops once the peer connection is gone.
    val pcNow = Calls.pc ?: return
    // Suspends until the getStats callback delivers the report.
    val report = suspendCancellableCoroutine<RTCStatsReport> { pcNow.getStats { r: RTCStatsReport -> it.resume(r) } }
    var rtt: Double? = null; var jitter: Double? = null; var lostE = 0L; var recvE = 0L
    var bytes = 0L; var path: String? = null; var relay = false; var audioLvl: Double? = null
    var aIn = 0L; var aOut = 0L
    report.statsMap.values.forEach { s ->
      val m = s.members
      when (s.type) {
        "candidate-pair" -> if (m["state"] == "succeeded" && m["nominated"] == true) {
          (m["currentRoundTripTime"] as? Double)?.let { rtt = it * 1000 }
          // Candidate details are separate entries in the same report, looked up by the pair's
          // ids.
          val local = (m["localCandidateId"] as? String)?.let { report.statsMap[it]?.members }
          val remote = (m["remoteCandidateId"] as? String)?.let { report.statsMap[it]?.members }
          val lt = local?.get("candidateType"); val rt = remote?.get("candidateType")
          relay = lt == "relay" || rt == "relay"
          // Builds a path such as "host → relay · tcp", using relayProtocol, then protocol, then
          // "udp".
          path = "${lt ?: "?"} → ${rt ?: "?"} · ${local?.get("relayProtocol") ?: local?.get("protocol") ?: "udp"}"
        }
        "inbound-rtp" -> {
          (m["jitter"] as? Double)?.let { jitter = maxOf(jitter ?: 0.0, it * 1000) }
          lostE += (m["packetsLost"] as? Number)?.toLong() ?: 0L
          recvE += (m["packetsReceived"] as? Number)?.toLong() ?: 0L
          // The byte counter may arrive as BigInteger or another Number; anything else counts as
          // 0.
          bytes += ((m["bytesReceived"] as? BigInteger)?.toLong() ?: (m["bytesReceived"] as? Number)?.toLong() ?: 0L)
          if (m["kind"] == "audio") aIn += ((m["bytesReceived"] as? BigInteger)?.toLong() ?: (m["bytesReceived"] as? Number)?.toLong() ?: 0L)
        }
        "outbound-rtp" -> if (m["kind"] == "audio") aOut += ((m["bytesSent"] as? BigInteger)?.toLong() ?: (m["bytesSent"] as? Number)?.toLong() ?: 0L)
        "media-source" -> if (m["kind"] == "audio") {
          val l = m["audioLevel"] as? Double; if (l != null) audioLvl = maxOf(audioLvl ?: 0.0, l)
        }
      }
    }
    val now = SystemClock.elapsedRealtime()
    // Bytes times 8 over milliseconds gives kbit/s: 625000 bytes in 5000 ms gives 1000 kbps. It is
    // null on the first round, while lastAt is still 0.
    val kbps = if (lastAt.v > 0 && now > lastAt.v) (bytes - lastBytes.v) * 8.0 / (now - lastAt.v) else null
    val aInKbps = if (lastAt.v > 0 && now > lastAt.v) (aIn - lastAIn.v) * 8.0 / (now - lastAt.v) else null
    val aOutKbps = if (lastAt.v > 0 && now > lastAt.v) (aOut - lastAOut.v) * 8.0 / (now - lastAt.v) else null
    lastBytes.v = bytes; lastAt.v = now; lastAIn.v = aIn; lastAOut.v = aOut

    // Mic on but almost nothing sent for two rounds in a row: force the microphone unmuted.
    silent.v = if (Calls.ui.value.micOn && aOutKbps != null && aOutKbps < 2) silent.v + 1 else 0
    // Fires only when the count is exactly 2, so the unmute and warning happen once per silent
    // streak.
    if (silent.v == 2) { Calls.am().isMicrophoneMute = false; Log.w("AlphaCall", "microphone sends nothing (out=$aOutKbps kbps, level=$audioLvl)") }
    Calls.set { it.copy(micSilent = silent.v >= 2) }

    // Loss is a cumulative percentage: 5 lost and 95 received gives 5.0.
    val loss = if (recvE + lostE > 0) lostE * 100.0 / (recvE + lostE) else 0.0
    Calls.set { it.copy(relay = relay) }

    // Without a call id, the state is still updated but nothing is sent.
    val cid = Calls.ui.value.id ?: continue
    Signal.send(JSONObject().put("t", "call.stats").put("callId", cid).put("stats", JSONObject()
      .put("rtt", rtt ?: JSONObject.NULL).put("jitter", jitter ?: JSONObject.NULL).put("loss", loss)
      .put("kbps", kbps ?: JSONObject.NULL).put("relay", relay).put("path", path ?: JSONObject.NULL)
      .put("audioIn", aInKbps ?: JSONObject.NULL).put("audioOut", aOutKbps ?: JSONObject.NULL)
      .put("mic", audioLvl ?: JSONObject.NULL).put("muted", !Calls.ui.value.micOn)
      .put("dev", "android ${Build.MODEL}")))
  }
}

/**
 * Caller-owned holder that keeps previous-round values across iterations.
 */
internal class LongRef(@JvmField var v: Long)

internal class IntRef(@JvmField var v: Int)
