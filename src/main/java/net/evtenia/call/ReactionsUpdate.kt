/*
 * Appends a reaction after dropping those older than four seconds on the elapsed-realtime clock,
 * then keeps only the newest 12.
 */
package net.evtenia.call

import android.os.SystemClock

internal class ReactionsUpdate(private val reaction: Meetings.Reaction) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        val reactions = it.reactions
        val collection = ArrayList<Meetings.Reaction>()
        for (element in reactions) {
            if (SystemClock.elapsedRealtime() - element.at < 4000) {
                collection.add(element)
            }
        }
        return it.copy(reactions = (collection + reaction).takeLast(12))
    }
}
