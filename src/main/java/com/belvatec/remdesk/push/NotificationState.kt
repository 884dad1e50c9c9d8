/*
 * Takes a snapshot of notification readiness from the platform. read checks the runtime permission
 * on Android 13 and later, the app-wide switch, and the importance of the channel that Notifier
 * posts to. canNotify combines all three.
 */
package com.belvatec.remdesk.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Combined readiness of the POST_NOTIFICATIONS permission, app switch, and channel. */
data class NotificationState(
    val permission: PermissionState,
    val appEnabled: Boolean,
    val channelEnabled: Boolean,
) {
    /** True only when a notification can actually surface. */
    val canNotify: Boolean get() =
        permission != PermissionState.Denied && appEnabled && channelEnabled

    companion object {
        fun read(context: Context): NotificationState {
            // Below Android 13 (TIRAMISU) this permission does not exist, so NotNeeded is reported
            // and canNotify does not block on it.
            val permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                PermissionState.NotNeeded
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                PermissionState.Granted
            } else {
                PermissionState.Denied
            }
            val manager = NotificationManagerCompat.from(context)
            val channel = manager.getNotificationChannelCompat(Notifier.CHANNEL_ID)
            // A channel that has not been created yet counts as enabled; only a channel whose
            // importance is IMPORTANCE_NONE, meaning it is blocked, is reported as disabled.
            return NotificationState(
                permission = permission,
                appEnabled = manager.areNotificationsEnabled(),
                channelEnabled = channel == null ||
                    NotificationManagerCompat.IMPORTANCE_NONE != channel.importance,
            )
        }
    }
}
