/*
 * Reads the app's versionName, using the PackageInfoFlags overload on API 33 and above and the
 * int-flag overload below that. It returns "Unknown" when the lookup throws.
 */
package vn.garritia.sdk.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

object AppVersionUtils {
    fun getAppVersion(context: Context): String {
        var result = "Unknown"
        try {
            val packageName = context.packageName
            // The elvis after the branch also keeps "Unknown" when versionName is null.
            result = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val pm = context.packageManager
                val flags = PackageManager.PackageInfoFlags.of(0L)
                val pi = pm.getPackageInfo(packageName, flags)
                pi.versionName
            } else {
                @Suppress("DEPRECATION")
                val pi: PackageInfo = context.packageManager.getPackageInfo(packageName, 0)
                pi.versionName
            }) ?: result
        } catch (_: Exception) {
        }
        return result
    }
}
