/*
 * Adds or removes one feed id in the talking set, returning the same state object when the set
 * would not change.
 */
package net.evtenia.call

internal class JanusTalkingUpdate(private val fid: Long, private val talking: Boolean) : (Meetings.Ui) -> Meetings.Ui {
    override operator fun invoke(s: Meetings.Ui): Meetings.Ui {
        // Id 0 empties the whole set.
        if (fid == 0L) return if (s.talking.isEmpty()) s else s.copy(talking = emptySet())
        val next = if (talking) s.talking + fid else s.talking - fid
        return if (next == s.talking) s else s.copy(talking = next)
    }
}
