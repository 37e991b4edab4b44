/*
 * Turns the current call UI state into a copy holding freshly measured network stats, the next net
 * state and the auto audio-only flag, with a note when that flag changes.
 */
package net.evtenia.call

import kotlin.jvm.internal.Ref

/** Reflect the freshly-measured network stats and (possibly changed) adaptive flags into the UI state. */
internal class MonitorUiUpdate(
    private val rtt: Ref.ObjectRef<Double?>,
    private val loss: Double,
    private val jitter: Ref.ObjectRef<Double?>,
    private val sendK: Int?,
    private val recvK: Int?,
    private val b: Double?,
    private val autoAO: Boolean,
    private val next: Meetings.Net,
) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
      // Loss is rounded to one decimal (2.345 → round(23.45) = 23 → 2.3), and the budget is
      // divided by 1000 and truncated (1500 → 1); null rtt, jitter or budget stay null.
      val netStats = Meetings.NetStats(
        rtt = rtt.element?.toInt(), loss = Math.round(loss * 10) / 10.0,
        jitter = jitter.element?.toInt(), sendKbps = sendK, recvKbps = recvK,
        budgetKbps = b?.let { (it / 1000).toInt() })
      return it.copy(
        net = next,
        stats = netStats,
        autoAudioOnly = autoAO,
        note = when {
          // A new note is set only when the flag flips; otherwise the previous note is kept.
          autoAO && !it.autoAudioOnly -> "Very weak connection — video paused, audio only"
          !autoAO && it.autoAudioOnly -> "Connection is better — video is back"
          else -> it.note
        })
    }

}
