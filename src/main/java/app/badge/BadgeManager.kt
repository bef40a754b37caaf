/*
 * Shows an app-icon badge count through one notification under a fixed id, so each call replaces
 * the earlier count instead of stacking new notifications.
 */
package app.badge

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object BadgeManager {
    private const val CHANNEL_ID = "badge"
    private const val NOTIFICATION_ID = 1

    /**
     * Launchers badge the app with the count of its notification: a quiet notification carries
     * the count, and 0 or less removes it.
     */
    fun setBadge(context: Context, count: Int) {
        val manager = NotificationManagerCompat.from(context)
        // Zero or a negative count cancels that one notification, which clears the badge, and no
        // channel is created.
        if (count <= 0) {
            manager.cancel(NOTIFICATION_ID)
            return
        }
        val label = context.applicationInfo.loadLabel(context.packageManager)
        // Minimum importance keeps the notification quiet, while setShowBadge lets launchers count
        // it; creating a channel whose id already exists leaves that channel in place.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_MIN)
                .setName(label).setShowBadge(true).build()
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(label)
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        // Posting under the same id replaces the previous badge, e.g. a call with 3 and then one
        // with 5 leaves 5 showing.
        manager.notify(NOTIFICATION_ID, notification)
    }
}
