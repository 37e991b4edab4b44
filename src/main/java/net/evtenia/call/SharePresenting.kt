/*
 * Ui update that marks sharing as on and notes it to the user.
 */
package net.evtenia.call

internal data object SharePresenting : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(u: Meetings.Ui) =
        u.copy(note = "You are presenting your screen", sharing = true)
}
