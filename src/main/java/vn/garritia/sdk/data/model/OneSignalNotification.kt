/*
 * Bundles a OneSignal notification, the action taken on it and an identifier, each of which may be
 * null.
 */
package vn.garritia.sdk.data.model

import com.onesignal.OSNotification
import com.onesignal.OSNotificationAction

data class OneSignalNotification(
    val notification: OSNotification?,
    val action: OSNotificationAction?,
    val identifier: String?
)
