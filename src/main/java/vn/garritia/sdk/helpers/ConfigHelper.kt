/*
 * Fetches the SDK config while a progress dialog is shown. The request runs blocking on the IO
 * dispatcher, while both callbacks and the dialog dismissal run on the main thread.
 */
package vn.garritia.sdk.helpers

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.garritia.sdk.data.model.ConfigResponse
import vn.garritia.sdk.data.remote.config.ConfigService
import vn.garritia.sdk.ui.widget.ProgressDialog

class ConfigHelper(val context: Context) {


    fun getSettings(
        clientId: String, appVersion: String,
        onSuccess: (ConfigResponse) -> Unit, onError: (Throwable) -> Unit
    ) {
        val progressDialog = ProgressDialog(context)
        progressDialog.show();

        CoroutineScope(Dispatchers.Main).launch {
            try {
                // The platform is always sent as ANDROID. blockingGet rethrows any request
                // failure, and the catch below passes it to onError.
                val result = withContext(Dispatchers.IO) {
                    ConfigService.createConfigApi(context)
                        .getSdkMode(clientId, appVersion, "ANDROID")
                        .blockingGet()
                }
                Log.i("VIHUB", "get Config success")
                // An exception thrown by onSuccess is also caught below and reaches onError.
                onSuccess(result)
            } catch (error: Throwable) {
                Log.e("VIHUB", "get Config failed: ${error.message}", error)
                onError(error)
            } finally {
                // Runs on success and on failure, so the dialog shown before launch is dismissed
                // either way.
                progressDialog.dismiss()
            }
        }
    }
}
