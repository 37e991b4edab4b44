package net.evtenia.call

import android.os.SystemClock

/** Drops reactions older than four seconds. */
internal object KeepRecentReactions : (Meetings.Ui) -> Meetings.Ui {
    /**
     * Keeps reactions younger than 4000 ms; at must use the elapsedRealtime clock.
     */
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(
        reactions = s.reactions.filter { SystemClock.elapsedRealtime() - it.at < 4000 }
    )
}
