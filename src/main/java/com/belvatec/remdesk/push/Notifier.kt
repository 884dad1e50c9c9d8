/*
 * Builds and posts one tray notification per inbox result ref; tapping it opens the result through
 * NotificationRoute. notifyUpdate runs its checks in order, records the ref in the account's
 * notified set, and then posts. On Android 8 and later, ensureChannel must have created CHANNEL_ID
 * before posts can appear. cancelAll removes every notification this app posted.
 */
package com.belvatec.remdesk.push

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.belvatec.remdesk.R
import com.belvatec.remdesk.data.AccountStorage
import com.belvatec.remdesk.nav.NotificationRoute
import java.util.UUID

/**
 * Posts a tray notification for an inbox result. The lockscreen shows only the
 * generic public version. Posting is skipped for invalid refs, without a
 * signed-in account, while notifications are disabled or the
 * POST_NOTIFICATIONS permission is denied, and for results already announced
 * for the account.
 */
class Notifier(
    private val context: Context,
    private val storage: AccountStorage,
    private val accountKey: () -> String?,
) {
    /** Idempotent channel setup. */
    fun ensureChannel() {
        // Creating a channel that already exists only refreshes its name, so the user's importance
        // choice survives repeated calls.
        val channel = NotificationChannelCompat
            .Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.notification_channel_name))
            .build()
        NotificationManagerCompat.from(context).createNotificationChannel(channel)
    }

    /** Returns true only when a new notification was posted for [ref]. */
    fun notifyUpdate(ref: String): Boolean {
        if (!NotificationRoute.isValidRef(ref)) return false
        val key = accountKey() ?: return false
        if (!canPost()) return false
        // Reserve the ref before posting; a ref already announced is skipped.
        if (!storage.notified(key).add(ref)) return false
        // NOTIFICATION_TAG together with ref.hashCode() identifies the tray entry, so a later post
        // for the same ref replaces it instead of stacking.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, ref.hashCode(), build(ref))
        return true
    }

    /** Cancels all notifications posted by this app. */
    fun cancelAll() {
        NotificationManagerCompat.from(context).cancelAll()
    }

    private fun canPost(): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // Before Android 13 only the app-wide switch matters; from Android 13 on, the runtime
        // permission must also be granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun build(ref: String): Notification {
        val title = context.getString(R.string.notification_title)
        val text = context.getString(R.string.notification_text)
        // The public version carries only the generic title and text, with no content intent; the
        // lockscreen shows it because the notification is VISIBILITY_PRIVATE.
        val publicVersion = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_remdesk)
            .setContentTitle(title)
            .setContentText(text)
            .build()
        // A fresh random UUID is added on every build, so each posted intent carries a distinct
        // value alongside the ref.
        val intent = NotificationRoute.openResultIntent(context, ref, UUID.randomUUID().toString())
        // The request code is derived from the ref, so each ref gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when a matching one already exists, and
        // FLAG_IMMUTABLE stops others from altering it.
        val content = PendingIntent.getActivity(
            context,
            NotificationRoute.requestCode(ref),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setAutoCancel removes the entry once it is tapped, and the shared GROUP lets the system
        // bundle several results together.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_remdesk)
            .setColor(ContextCompat.getColor(context, R.color.remdesk_gold))
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setGroup(GROUP)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(content)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "results"
        private const val GROUP = "inbox"
        // One fixed tag for every result notification; the id is derived from the ref.
        internal const val NOTIFICATION_TAG = "inbox"
    }
}
