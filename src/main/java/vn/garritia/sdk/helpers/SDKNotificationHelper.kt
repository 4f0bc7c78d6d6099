/*
 * Posts a high-priority notification on one fixed channel, registering that channel first on
 * Android O and later, where a notification needs a channel to be shown.
 */
package vn.garritia.sdk.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object SDKNotificationHelper {
    private const val CHANNEL_ID = "sdk_channel"
    private const val CHANNEL_NAME = "SDK Notifications"

    fun showNotification(context: Context, title: String, body: String, subTitle: String?) {
        val notificationManager = NotificationManagerCompat.from(context)

        // Create channel for Android O+
        createChannelIfNeeded(context)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info) // thay icon của bạn
            .setContentTitle(title)
            .setContentText(body)
            .setSubText(subTitle ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The id is the current time in milliseconds truncated to Int, so each call usually posts
        // a separate notification; two calls in the same millisecond share an id, and the second
        // replaces the first.
        notificationManager.notify(System.currentTimeMillis().toInt(), notification)
    }

    /**
     * Calling createNotificationChannel again with the same id does not add a second channel, so
     * this can run on every notification.
     */
    private fun createChannelIfNeeded(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }
}
