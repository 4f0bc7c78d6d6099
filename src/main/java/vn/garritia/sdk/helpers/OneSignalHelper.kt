/*
 * Sets up push messaging. It starts an asynchronous Firebase token fetch, initializes OneSignal
 * with the given app ID and sets its language from the system locale. It then registers handlers
 * for foreground display and for notification taps. The tap handler serializes the notification
 * and its action with Gson and forwards them to VS's result listener under
 * REQUEST_OPEN_NOTIFY_ONESIGNAL. Any exception thrown during setup is logged and swallowed, which
 * can leave OneSignal partly configured.
 */
package vn.garritia.sdk.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.onesignal.OSNotification
import com.onesignal.OSNotificationOpenedResult
import com.onesignal.OSNotificationReceivedEvent
import com.onesignal.OneSignal
import vn.garritia.sdk.VS

class OneSignalHelper {
    companion object {
        /**
         * Empty until the Firebase token task succeeds, and written only by that callback, after
         * init has returned; a failed task leaves it unchanged.
         */
        private var FirebaseToken: String = ""

        @SuppressLint("LogNotTimber")
        fun init(context: Context, onesignalAppId: String) {
            try{
                FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }
                    val token = task.result

                    FirebaseToken = token.toString()
                })

                //Set OneSignal PushAppId and InitWithContext
                OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE)
                // Here initWithContext is called before setAppId; the language and handlers below
                // are set only after both calls.
                OneSignal.initWithContext(context)
                OneSignal.setAppId(onesignalAppId)

                //Set User Language for push service
                setOneSignalPushLanguage()

                // Runs once on the main thread 6000 ms after init and only logs whether OneSignal
                // has assigned a user ID by then.
                Handler(Looper.getMainLooper()).postDelayed({
                    val deviceState = OneSignal.getDeviceState()
                    if(deviceState != null && deviceState.userId != null) {
                        Log.d("VIHUB", "OneSignal UserID::"+deviceState.userId)
                    }else{
                        Log.w("VIHUB", "OneSignal UserID still null, will try again...");
                    }
                }, 6000)

                //OneSignal Notification Service
                OneSignal.setNotificationWillShowInForegroundHandler{ notificationReceivedEvent: OSNotificationReceivedEvent ->
                    val notification: OSNotification = notificationReceivedEvent.notification
                    // Completing with the same notification lets it be displayed while the app is
                    // in the foreground.
                    notificationReceivedEvent.complete(notification)
                }

                OneSignal.setNotificationOpenedHandler { result: OSNotificationOpenedResult ->
                    val notification = result.notification
                    val actionType = result.action
                    // Builds a hand-assembled string of the form {notification: <json>, action:
                    // <json>}, in which each part is separate Gson output.
                    var jsonData = "{notification: "+Gson().toJson(notification)+", action: "+Gson().toJson(actionType)+"}"

                    // This runs later, outside init's try; with no listener set yet nothing is sent.
                    VS.getInstance().handleResultListener?.onActionComplete(VS.REQUEST_OPEN_NOTIFY_ONESIGNAL, "SUCCESS", jsonData)
                }
            } catch (e: Exception){
                e.printStackTrace()
                Log.e("VIHUB", "Error OneSignalHelper::"+e.message)
            }
        }

        private fun setOneSignalPushLanguage(){
            try {
                // Takes the language code of the system's first locale, for example "vi" from
                // vi-VN; it reads the system configuration, not the app's.
                val deviceLang: String? = Resources.getSystem().configuration.locales.get(0)?.language
                Log.d("VIHUB", "OneSignalHelper deviceLang::"+deviceLang)

                if (deviceLang != null) {
                    OneSignal.setLanguage(deviceLang)
                } else {
                    // A null language, and any exception below, falls back to "en", so OneSignal
                    // always gets some language.
                    OneSignal.setLanguage("en")
                }
            } catch (e: Exception){
                OneSignal.setLanguage("en")
                e.printStackTrace()
                Log.e("VIHUB", "Error OneSignalHelper deviceLang::"+e.message)
            }
        }
    }
}
