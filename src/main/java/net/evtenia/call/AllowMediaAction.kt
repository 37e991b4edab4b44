/*
 * Requests microphone and camera permissions together through a launcher registered elsewhere; the
 * grant map arrives at that launcher's callback.
 */
package net.evtenia.call

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

/** Ask for microphone and camera access. */
internal class AllowMediaAction(private val askMedia: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>) : () -> Unit {
    override fun invoke() {
        askMedia.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
    }
}
