/*
 * Builds an ACTION_SENDTO intent on a bare smsto: URI with no number, puts the text in the
 * sms_body extra, and passes it to send.
 */
package net.evtenia.call

import android.content.Intent
import android.net.Uri

internal class SmsInviteLambda(
    private val text: String,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() = send(
        activity,
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text)
    )
}
