/*
 * Suspending job that asks the server to invite the given contact ids to the room and reports the
 * outcome in a toast.
 */
package net.evtenia.call

internal class SendInvitesJob(
    private val room: Room,
    private val ids: List<Long>,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        runCatching { Api.inviteToRoom(room.id, ids) }
            .onSuccess { n ->
                toast(
                    activity,
                    "Invitation sent to $n contact${if (n == 1) "" else "s"}"
                )
            }
            .onFailure { toast(activity, it.message ?: "Could not send.") }
    }
}
