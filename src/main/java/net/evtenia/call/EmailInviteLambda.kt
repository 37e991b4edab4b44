/*
 * Builds an ACTION_SENDTO intent on a bare mailto: URI with no recipient, with subject
 * "Invitation: " plus the room name and the given body text, and passes it to send.
 */
package net.evtenia.call

import android.content.Intent
import android.net.Uri

internal class EmailInviteLambda(
    private val room: Room,
    private val text: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = send(
        activity,
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_SUBJECT, "Invitation: ${room.name}")
            .putExtra(Intent.EXTRA_TEXT, text)
    )
}
