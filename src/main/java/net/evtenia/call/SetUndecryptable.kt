/*
 * mark the id as undecryptable when badNow is set, otherwise clear it
 */
package net.evtenia.call

internal class SetUndecryptable(private val badNow: Boolean, private val id: Long) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(s: Meetings.Ui): Meetings.Ui = s.copy(undecryptable = if (badNow) s.undecryptable + id else s.undecryptable - id)
}
