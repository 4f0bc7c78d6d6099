/*
 * Checks whether Google Play services report success on the device and, if so, reads the
 * advertising ID off the main thread and passes it to VS. checkGooglePlayService runs the
 * availability check synchronously. It then launches a main-dispatcher coroutine whose suspend
 * call switches to the IO dispatcher for the blocking lookup. A null ID, from limited ad tracking
 * or any caught exception, only produces a log line.
 */
package vn.garritia.sdk.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.garritia.sdk.VS

class GoogleServiceHelper {
    companion object {
        private fun isGooglePlayServiceAvailable(context: Context): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            val result = googleAPI.isGooglePlayServicesAvailable(context)
            return result == ConnectionResult.SUCCESS
        }

        // Returns null when ad tracking is limited or the ID cannot be read
        private suspend fun getAdvertisingId(context: Context): String? {
            var id: String? = null
            try {
                // getAdvertisingIdInfo blocks, so it runs on Dispatchers.IO; execution resumes on
                // the caller's dispatcher with the result.
                val adInfo: AdvertisingIdClient.Info = withContext(Dispatchers.IO) { AdvertisingIdClient.getAdvertisingIdInfo(context) }
                // If the user has limited ad tracking, the ID is dropped and null is returned,
                // just as in the failure paths.
                id = if (!adInfo.isLimitAdTrackingEnabled) adInfo.id else null
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return id
        }

        @SuppressLint("LongLogTag")
        fun checkGooglePlayService(context: Context) {
            if (!isGooglePlayServiceAvailable(context)) {
                Log.i("VIHUB", "GOOGLE PLAY SERVICE IS NOT AVAILABLE 48")
            } else {
                // A new scope is created on each call and not kept, so the launched work is not
                // bound to any lifecycle.
                CoroutineScope(Dispatchers.Main).launch {
                    getAdvertisingId(context)?.let {
                        VS.setAdvertisingID(it)
                    }?: run {
                        Log.i("VIHUB","Cannot get Advertising ID.")
                    }
                }
            }
        }
    }
}
