/*
 * Maps a connection exception to a UI update that ends the meeting and shows why; a null message
 * prints as "null".
 */
package net.evtenia.call

private class JoinedConnectFailed(private val e: Exception) : (Meetings.Ui) -> Meetings.Ui {
    override fun invoke(it: Meetings.Ui): Meetings.Ui {
        return it.copy(
            phase = Meetings.Phase.Ended,
            error = "Could not connect to the meeting: ${e.message}",
        )
    }
}
