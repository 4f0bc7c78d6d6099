package vn.garritia.sdk.helpers

import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.model.CheckVersionRequest
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity
import vn.garritia.sdk.utils.Utils

class ForceUpdateHelper {

    companion object {

        fun showForceUpdateDialog(context: Context, isClientFromStore: Boolean) {


            // The IO dispatcher keeps blockingGet and startActivity off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Lấy phiên bản hiện tại của ứng dụng.
                    val appVersion = Utils.getVersionName(context)
                    // Lấy loại nền tảng của ứng dụng.
                    val appPlatform = if (isClientFromStore) "ANDROID" else "APK"
                    // Lấy ID ứng dụng hiện tại từ string resources.
                    val currentClientId = context.getString(R.string.currentAppClientID)
                    val request = CheckVersionRequest()
                    request.client_id = currentClientId
                    request.version = appVersion
                    request.platform = appPlatform

                    val result = ServiceUtils.createSgameService().checkVersionForceUpdate(request)
                        .blockingGet()

                    // A null response or null data ends the check silently, with no dialog and no
                    // listener call.
                    if (result == null || result.data == null) {
                        return@launch
                    }

                    // Đường dẫn URL app
                    val url = result.data.url
                    // Nội dung dialog, dùng nội dung mặc định nếu không có.
                    val msg = result.data.text ?: context.getString(R.string.msg_default_force_update_account)
                    val thereIsNewVersion = result.data.thereIsNewVersion
                    // Xác định loại cập nhật.
                    val isForceUpgrade = result.data.isForceUpgrade

                    // The dialog opens and the listener is told only when a new version exists.
                    // Otherwise just a log line is written.
                    if (thereIsNewVersion) {
                        val intent = Intent(context, CustomConfirmActivity::class.java)
                        intent.putExtra("msg", msg)
                        intent.putExtra("url", url)
                        intent.putExtra("forceUpgrade", isForceUpgrade)
                        // The activity receives the whole response as JSON, while the listener
                        // below gets only result.data.
                        intent.putExtra("forceUpgradeData", Gson().toJson(result))
                        intent.putExtra("activity", "forceUpdateActivity")
                        context.startActivity(intent)

                        // The listener is optional. When it is null, the dialog still opens. It is
                        // told on the main thread, so after the game's start-up code has set it.
                        withContext(Dispatchers.Main) {
                            VS.getInstance().handleResultListener?.onActionComplete(
                                    VS.REQUEST_FORCE_UPGRADE,
                                    "SUCCESS",
                                    Gson().toJson(result.data)
                            )
                        }
                    } else {
                        Log.i("VIHUB", "NO SHOW POPUP")
                    }
                } catch (e: Exception) {
                    // Any Exception, including one from blockingGet, is logged and swallowed, and
                    // the listener hears nothing.
                    e.printStackTrace()
                    Log.e("VIHUB", "Error ForceUpdateHelper::${e.message}")
                }
            }
        }

    }



}
