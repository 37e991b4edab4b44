/*
 * Ui update that notes the screen-share failure with its message.
 */
package net.evtenia.call

internal class ShareFailed(private val e: Exception) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(u: Meetings.Ui) =
        u.copy(note = "Could not share the screen: ${e.message}")
}
