package vn.garritia.sdk.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Helper class để check và request overlay permission
 */
object OverlayPermissionHelper {

    /**
     * Check xem app có quyền overlay hay không
     * @param context Context để check permission
     * @return true nếu có quyền hoặc Android < 6.0, false nếu chưa có quyền
     */
    fun hasOverlayPermission(context: Context): Boolean {
        // Below API 23 the overlay permission is granted at install, so no check is needed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 (API 23) trở lên cần request permission
            Settings.canDrawOverlays(context)
        } else {
            // Android < 6.0 không cần permission
            true
        }
    }

    /**
     * Mở Settings screen để user cấp quyền overlay
     * @param activity Activity để start intent (request code: 999)
     */
    fun requestOverlayPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:${activity.packageName}")
        )
        // The result comes to onActivityResult with code 999, so call hasOverlayPermission there
        // instead of relying on the result code.
        activity.startActivityForResult(intent, 999)
    }
}
