/*
 * Builds a plain-text ACTION_SEND intent with the room name as subject and the given text as body,
 * and passes it to send with the title "Share the invitation".
 */
package net.evtenia.call

import android.content.Intent

internal class ShareInviteLambda(
    private val room: Room,
    private val text: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = send(
        activity,
        Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, room.name)
            .putExtra(Intent.EXTRA_TEXT, text),
        "Share the invitation"
    )
}
