/*
 * Requests the notification permission when the runtime prompt applies, otherwise opens the system
 * notification settings.
 */
package net.evtenia.call

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher

/** Ask for the notification permission, or open the notification settings. */
internal class AllowNotificationsAction(
    private val activity: MainActivity,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
) : () -> Unit {
    override fun invoke() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that, or once
        // granted, settings are the only route.
        if (Build.VERSION.SDK_INT >= 33 && !activity.has(Manifest.permission.POST_NOTIFICATIONS)) {
            askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            activity.notificationSettings()
        }
    }
}
