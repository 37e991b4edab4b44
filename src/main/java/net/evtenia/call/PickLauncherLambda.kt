/*
 * Launches an attachment picker by kind: "photo" opens the image-and-video picker, and any other
 * key opens the document picker.
 */
package net.evtenia.call

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class PickLauncherLambda(private val pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, private val pickDoc: ManagedActivityResultLauncher<Array<String>, Uri?>) : (String) -> Unit {
    override fun invoke(k: String) {
        if (k == "photo") pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)) else pickDoc.launch(arrayOf("*/*"))
    }
}
