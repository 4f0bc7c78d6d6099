/*
 * Turns a broadcast's text extras into a high-priority notification that opens the app's launch
 * activity, and hands monthly repeat data back to SDKNotificationManager. onReceive reads the
 * extras and calls showNotification. showNotification builds the notification through
 * getNotification, which first gets the channel and tap action from getContentIntent. The
 * notification id and the PendingIntent request code both come from the identifier's hash, so a
 * later broadcast with the same identifier replaces the earlier notification.
 */
package vn.garritia.sdk.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import vn.garritia.sdk.R

class SDKNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The broadcast is dropped without showing anything if either argument is null.
        if (context == null || intent == null) return

        // Missing extras fall back to defaults, so identifier is empty only when the sender passed
        // an empty string.
        val title = intent.getStringExtra("title") ?: "Thông báo"
        val subTitle = intent.getStringExtra("sub_title") ?: ""
        val message = intent.getStringExtra("message") ?: "Nội dung thông báo"
        val identifier = intent.getStringExtra("identifier") ?: "default_identifier"

        showNotification(context, title, message, identifier, subTitle)
        // A monthly reminder is set again for its next date in the month after this one.
        intent.getIntegerArrayListExtra("repeat_month")?.let {
            // This runs after the notification is shown. Indexes 0 to 5 are read, so the list must
            // hold at least six integers, and any further entries are ignored.
            SDKNotificationManager.sdkAddLocalPushTimingRepeatMonth(
                context, identifier, title, subTitle, message, it[0], it[1], it[2], it[3], it[4], it[5]
            )
        }
    }

    private fun showNotification(
        context: Context,
        title: String,
        message: String,
        identifier: String,
        subTitle: String,
    ) {
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        val notification = getNotification(context, title, message, identifier, subTitle)

        // An empty identifier falls back to the current time truncated to Int, so each such
        // notification gets a new id instead of replacing the last one.
        notificationManagerCompat.notify(
            if (identifier.isNotEmpty()) identifier.hashCode() else System.currentTimeMillis().toInt(),
            notification,
        )
    }

    private fun getNotification(
        context: Context,
        title: String,
        message: String,
        identifier: String,
        subTitle: String,
    ): Notification {
        // getContentIntent creates the channel under this same id on API 26+, so the builder's
        // channel exists before the notification is posted.
        val channelId = "sdk_notification_channel"

        val intent = getContentIntent(context, channelId, identifier)
        // getIdentifier returns 0 when the host app has no drawable named ic_notification. The
        // builder then falls back to the SDK's own icon.
        val icon =
            context.packageManager
                .getResourcesForApplication(context.packageName)
                .getIdentifier("ic_notification", "drawable", context.packageName)

        // On API 26+ the channel's importance governs how the notification appears, and
        // PRIORITY_HIGH covers older versions. With auto-cancel, a tap also removes the
        // notification.
        return NotificationCompat
            .Builder(context, channelId)
            .setSmallIcon(
                icon.takeIf { it != 0 } ?: R.drawable.ic_notification,
            ).setContentTitle(title)
            .setContentText(message)
            .setSubText(subTitle)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
    }

    private fun getContentIntent(
        context: Context,
        channelId: String,
        identifier: String,
    ): PendingIntent {
        // Creating a channel whose id already exists does not replace it, so calling this for
        // every notification leaves the first settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(channelId, "SDK Notifications", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Kênh dùng cho thông báo SDK nội bộ"
                }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        // This is null when the app has no launcher activity, and the extras below are then
        // skipped. NEW_TASK is needed because the activity is started from outside an activity.
        // SINGLE_TOP reuses an instance already on top.
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }

        // These extras let the opened activity tell that it was launched by a notification, and
        // which one.
        intent?.putExtra("from_notification", true)
        intent?.putExtra("identifier", identifier)

        // The request code is the identifier's hash, like the notification id, so each shown
        // notification keeps its own PendingIntent and "identifier" extra.
        return PendingIntent.getActivity(
            context,
            identifier.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Lấy icon resource ID động từ tên và thư mục.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    private fun getIconResId(
        context: Context,
        iconName: String,
        folder: String,
    ): Int {
        // Returns 0 when no resource with that name and type exists.
        val packageName = context.packageName
        val resources: Resources = context.packageManager.getResourcesForApplication(packageName)
        return resources.getIdentifier(iconName, folder, packageName)
    }

    private fun getBitmapFromResource(
        context: Context,
        drawableId: Int,
    ): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)
        return drawable?.let {
            if (it is BitmapDrawable) {
                it.bitmap
            } else {
                // Drawables that are not bitmaps, such as vectors, are rendered at their intrinsic
                // size. For example, a 24x24 vector becomes a 24x24 ARGB bitmap.
                val bitmap =
                    Bitmap.createBitmap(
                        it.intrinsicWidth,
                        it.intrinsicHeight,
                        Bitmap.Config.ARGB_8888,
                    )
                val canvas = Canvas(bitmap)
                // Bounds default to an empty rect, so without this the drawable would draw nothing
                // onto the canvas.
                it.setBounds(0, 0, canvas.width, canvas.height)
                it.draw(canvas)
                bitmap
            }
        } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
}
