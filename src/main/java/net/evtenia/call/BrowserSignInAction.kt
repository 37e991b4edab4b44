package net.evtenia.call

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Sign in through the web portal: store a fresh PKCE verifier and open the
 * portal in a browser.
 */
internal class BrowserSignInAction(
    private val activity: MainActivity,
    private val signErr: MutableState<String?>,
    private val waitBrowser: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val verifier = Api.newVerifier()
        // A fresh verifier replaces the earlier one before the browser opens, even if no browser
        // is found.
        activity.prefs.pkce = verifier
        // Clears the previous attempt's error.
        signErr.value = null
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Api.portalUrl(verifier)))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            activity.startActivity(intent)
            // Set only after startActivity returned without throwing.
            waitBrowser.value = true
        } catch (e: ActivityNotFoundException) {
            signErr.value = "No web browser is installed to sign in with."
        }
    }
}
