/*
 * Decides what a notification-settings tap does by checking, in turn, the permission, the
 * notification setting and the full-screen setting.
 */
package net.evtenia.call

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

class NotificationClick(
    private val activity: MainActivity,
    private val askNotif: ManagedActivityResultLauncher<String, Boolean>,
    private val notif: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when {
            // On API 33 and above without POST_NOTIFICATIONS, this asks for the permission first,
            // and older versions skip this branch.
            Build.VERSION.SDK_INT >= 33 && !activity.has(Manifest.permission.POST_NOTIFICATIONS) -> askNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
            !notif.value -> activity.notificationSettings()
            else                            -> {
                // With notifications on, full-screen settings open only while fullScreen is false.
                if (!fullScreen.value) activity.fullScreenSettings()
                else activity.notificationSettings()
            }
        }
    }
}
