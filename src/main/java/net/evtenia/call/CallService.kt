/*
 * Runs as a foreground service while a call or meeting is active. start and stop wrap the platform
 * calls and ignore any failure. Each start command builds either the meeting notification or the
 * call notification. On API 30 and later it claims only the foreground types that are both
 * permitted and requested: microphone, camera for video and media projection for sharing. If the
 * service cannot enter the foreground it stops itself, and START_NOT_STICKY means the system does
 * not recreate it after it is killed.
 */
package net.evtenia.call

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/** Keeps the app alive as a typed foreground service while a call or meeting is active. */
class CallService : Service() {
    companion object {
        fun start(ctx: Context, video: Boolean, share: Boolean = false) {
            try {
                ContextCompat.startForegroundService(
                    ctx,
                    Intent(ctx, CallService::class.java).putExtra("video", video).putExtra("share", share)
                )
            } catch (_: Throwable) {}
        }

        fun stop(ctx: Context) {
            try { ctx.stopService(Intent(ctx, CallService::class.java)) } catch (_: Throwable) {}
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra reads as false.
        val video = intent?.getBooleanExtra("video", false) == true
        val share = intent?.getBooleanExtra("share", false) == true
        // A busy meeting takes precedence; otherwise the call notification is shown with the
        // current peer name.
        val notif: Notification = if (Meetings.busy) Notifications.meeting(this)
        else Notifications.ongoing(this, Calls.ui.value.peerName, video)
        // Only request foreground types whose permissions are actually held.
        val hasCam = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        val hasMic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // For example, with the mic granted, a video call without sharing gives MICROPHONE
                // plus CAMERA if the camera is granted, or only MICROPHONE if it is not.
                var types = 0
                if (hasMic) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (video && hasCam) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                if (share) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                // With no type to claim, the service skips entering the foreground and ends
                // itself.
                if (types == 0) { stopSelf(); return START_NOT_STICKY }
                startForeground(Notifications.ongoingId(), notif, types)
            } else {
                // Below API 30 no type is passed, so the permission checks have no effect.
                startForeground(Notifications.ongoingId(), notif)
            }
        } catch (_: Exception) {
            // Any exception from startForeground stops the service, so it never keeps running
            // without foreground status.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * This service is start-only and does not support binding.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
