/*
 * Opens a link with an ACTION_VIEW intent restricted to this app's package.
 */
package net.evtenia.call

import android.content.Intent
import android.net.Uri

internal class OpenLinkLambda(private val activity: ChatActivity) : (String) -> Unit {
    override fun invoke(link: String) { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(activity.packageName)) }
}
