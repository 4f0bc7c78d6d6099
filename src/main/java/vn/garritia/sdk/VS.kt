/*
 * Serves as the game-facing entry point, with nearly all of it living in the companion object of
 * VS. doInitialize creates the single VS instance and keeps a weak reference to the launching
 * Activity and a localized Context. It then starts settings, force-update, Firebase, tracking,
 * notification and floating-widget setup. Most later calls read that weak reference (contextRef)
 * and hand the work to helpers such as VSHelper, BillingService, SDKNotificationManager and
 * AccountLinkingHelper. Results go back to the game through the shared handleResultListener as one
 * of the REQUEST_* codes together with RESULT_OK. doInitialize must run before getInstance and
 * before any call that needs contextRef or localizedContext, and init(app) adds lifecycle
 * callbacks that log sessions and reattach widgets.
 */
package vn.garritia.sdk

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.net.toUri
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.garritia.sdk.data.local.PreferenceUtils
import vn.garritia.sdk.data.model.ActiveGiftCodeResult
import vn.garritia.sdk.data.model.AnnouncementResponse
import vn.garritia.sdk.data.model.GiftCodeRequest
import vn.garritia.sdk.data.model.IAPProductModel
import vn.garritia.sdk.data.model.TranslateResponse
import vn.garritia.sdk.data.model.account.SocialType
import vn.garritia.sdk.data.model.account.UserProfile
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.helpers.AccountLinkingHelper
import vn.garritia.sdk.helpers.DeviceUtils
import vn.garritia.sdk.helpers.ForceUpdateHelper
import vn.garritia.sdk.helpers.GoogleServiceHelper
import vn.garritia.sdk.helpers.LocaleHelper
import vn.garritia.sdk.helpers.PaymentConditionalHelper
import vn.garritia.sdk.helpers.ProductStoreHelper
import vn.garritia.sdk.helpers.ReturnLoggingHelper
import vn.garritia.sdk.helpers.TrackingHelper
import vn.garritia.sdk.helpers.VSDialogHelper
import vn.garritia.sdk.helpers.VSHelper
import vn.garritia.sdk.helpers.dialog.DialogHelper
import vn.garritia.sdk.ui.account.activity.AccountActivity
import vn.garritia.sdk.ui.account.activity.CustomConfirmActivity
import vn.garritia.sdk.ui.auth.activity.AuthContainerActivity
import vn.garritia.sdk.ui.payment.BillingService
import vn.garritia.sdk.ui.payment.CallbackManager
import vn.garritia.sdk.ui.payment.WebViewActivity
import vn.garritia.sdk.ui.widget.CustomToast
import vn.garritia.sdk.ui.widget.ProgressDialog
import vn.garritia.sdk.utils.EncryptUtils
import vn.garritia.sdk.utils.FloatingAgeManager
import vn.garritia.sdk.utils.FloatingAgeManagerSingleton
import vn.garritia.sdk.utils.FloatingBubbleManager
import vn.garritia.sdk.utils.FloatingBubbleManagerSingleton
import vn.garritia.sdk.utils.SDKNotificationManager
import vn.garritia.sdk.utils.ScreenshotShareUtils
import vn.garritia.sdk.utils.ShareUtils
import vn.garritia.sdk.utils.TrackingScreenName
import vn.garritia.sdk.utils.Utils

/**
 * Holds the application context, the Activity that was passed to doInitialize, and a
 * PreferenceUtils built on that context. The constructor is private, so doInitialize is the only
 * place an instance is created.
 */
class VS
private constructor(
    context: Context,
    activity: Activity,
) {
    // Only this field is reduced to the application context; mActivity keeps the Activity exactly
    // as it was passed.
    private val mContext: Context = context.applicationContext
    private val mActivity: Activity = activity

    val context: Context
        get() = mContext

    val activity: Activity
        get() = mActivity

    // Built from the application context, so it reads the same preferences file from any screen;
    // handleLogin writes client_id and client_secret through it.
    val pref = PreferenceUtils(context)

    // doInitialize saves the chosen mode's name under the "mode" preference key and passes the
    // mode to TrackingHelper.setMode along with the client id.
    enum class SdkMode {
        DEV,
        STAG,
        PROD
    }

    // resultCode is one of the REQUEST_* codes or DIALOG_CLOSED, and every call in this file
    // passes RESULT_OK as result, even REQUEST_PAYMENT_FAILED, so callers must branch on
    // resultCode. The data argument carries a message, a record string or a request id, depending
    // on the code.
    interface HandleResultListener {
        fun onActionComplete(
            resultCode: Int,
            result: String,
            data: Any?,
        )
    }

    companion object {
        const val TAG = "VIHUB"

        /**
         * Nothing here reassigns this flag, so the branches using FloatingBubbleManagerSingleton
         * and FloatingAgeManagerSingleton are the ones that run.
         */
        private var IS_SINGLETON = true

        /**
         * Read and written only in the non-singleton branches of the widget methods, so both stay
         * null while IS_SINGLETON is true.
         */
        var floatBubbleManager: FloatingBubbleManager? = null
        var floatAgeManager: FloatingAgeManager? = null

        private var instance: VS? = null

        /**
         * Null until the game calls setAdvertisingID; getAdID returns whatever is stored,
         * including null.
         */
        private var advertisingID: String? = null

        /**
         * Holds the Context passed to doInitialize, which is an Activity, and not the application
         * context. That is why doBindingAccountGG, doOpenWebView and others can cast it to
         * Activity. Those casts throw if the reference was never set or has been cleared.
         */
        private var contextRef: WeakReference<Context?>? = null
        /**
         * Set by doInitialize and doChangeLanguage; while it is null, every getStringResource
         * overload returns "".
         */
        private var localizedContext: Context? = null

        /**
         * Passed as the debug argument to each TrackingHelper that trackingAFSetting creates.
         */
        private const val IS_DEBUG_APPSFLYER = true

        /**
         * Created in doInitialize; until then onSessionStart and onSessionEnd do nothing.
         */
        private var returnLogger: ReturnLoggingHelper? = null

        // init
        private var showFloatingButtonInit = true

        /**
         * Every reader first replaces this with a fresh VSHelper built from the current context,
         * and uses a null referent when the context is gone. So a helper is never reused across
         * calls, and a cleared context silently skips the call.
         */
        private lateinit var vsHelperRef: WeakReference<VSHelper?>

        /**
         * Assigned by trackingAFSetting. doAFCustomTracking drops events while it is null, which
         * is why doInitialize logs app-open only after creating it.
         */
        var trackingHelper: TrackingHelper? = null

        /**
         * Throws RuntimeException until doInitialize has run. The second throw can only happen if
         * instance turns null between the check and the return.
         */
        fun getInstance(): VS {
            if (instance == null) {
                throw RuntimeException("SDK is not initialized yet")
            }
            return instance
                ?: throw NullPointerException("null cannot be cast to non-null type vn.garritia.sdk.VS")
        }

        fun setAdvertisingID(advertisingID: String) {
            this.advertisingID = advertisingID
        }

        /**
         * context must be an Activity: the casts here throw ClassCastException for any other
         * Context. Only the part of langCode before the first hyphen sets the locale, so "pt-BR"
         * becomes "pt". Calling it again replaces the instance, the weak context, the locale and
         * the helpers.
         */
        fun doInitialize(
            context: Context,
            sdkMode: SdkMode = SdkMode.PROD,
            langCode: String = "en",
            isClientFromStore: Boolean = true,
            showFloatButton: Boolean = true,
        ) {
            // The instance keeps the application context together with the Activity itself.
            instance = VS(context.applicationContext, context as Activity)

            contextRef = WeakReference(context)
            contextRef?.get()

            // Read through the instance's context rather than getStringResource, because
            // localizedContext is still unset on a first call and would yield "".
            val clientId = getInstance().context.getString(R.string.currentAppClientID)

            Log.d(TAG, "doInitialize mode: $sdkMode, clientId: $clientId}")

            // xử lý context
            localizedContext = LocaleHelper.setLocale(context, langCode.split("-")[0])

            // Only doTurnOnWidget consults this flag; handleTurnOnWidget and the call at 182 show
            // or attach the bubble regardless.
            showFloatingButtonInit = showFloatButton

            // vsHelperRef is lateinit and first assigned here.
            vsHelperRef = WeakReference(VSHelper(context))

            // From here on, the lifecycle callbacks' session start and end calls reach a real
            // logger.
            returnLogger = ReturnLoggingHelper(context)

            // Check Google Play Service
            GoogleServiceHelper.checkGooglePlayService(context)

            //xử lý lưu mode
            PreferenceUtils(context).saveString("mode", sdkMode.toString())

            // Check Force upgrade
            getVersionForceUpdate(context, isClientFromStore)

            // getSettings reads contextRef, so it has to come after contextRef is assigned above.
            getSettings()

            initFirebase(context)
            // Must follow the locale setup: the dev key comes from getStringResource, which
            // returns "" while localizedContext is null.
            trackingAFSetting(context)
            // trackingHelper was just created on the previous line, so setMode is not skipped
            // here.
            trackingHelper?.setMode(sdkMode, clientId)

            SDKNotificationManager.sdkInitRequestNotification(context as Activity)

            // Each singleton is initialised and then attached to the current Activity;
            // onActivityResumed reattaches both whenever another Activity comes to the front.
            if (IS_SINGLETON) {
                FloatingBubbleManagerSingleton.init()
                FloatingBubbleManagerSingleton.getInstance().attachActivity(context)
                FloatingAgeManagerSingleton.init()
                FloatingAgeManagerSingleton.getInstance().attachActivity(context)
            }

            // Runs after trackingAFSetting so the af_app_open event has a TrackingHelper to go to.
            logEventAppOpen()

            // lắng nghe event trả về; a listener the game has already set is kept
            if (handleResultListener == null) handleResultListener =
                object : HandleResultListener {
                    // This fallback only prints the result. setResultListener or a direct
                    // assignment replaces it, and the null check above means a later doInitialize
                    // leaves whichever listener is current in place.
                    override fun onActionComplete(
                        resultCode: Int,
                        result: String,
                        data: Any?,
                    ) {
                        println("Received result: $result")
                    }
                }
        }

        /**
         * The getApps check keeps repeated doInitialize calls from initialising the default
         * Firebase app a second time. Crashlytics and Analytics collection are switched on every
         * time.
         */
        private fun initFirebase(context: Context) {
            // Khởi tạo Firebase nếu chưa có
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(context.applicationContext)
            }

            // Bật Crashlytics
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

            // Bật Analytics
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true)
        }

        /**
         * Sends af_app_open with an empty value map. Any exception is printed and swallowed, so
         * tracking problems never stop initialisation.
         */
        private fun logEventAppOpen() {
            val params = HashMap<String, Any>()
            try {
                doAFCustomTracking("af_app_open", params)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        /**
         * Whether a dialog appears, and what it offers, is decided inside ForceUpdateHelper using
         * isClientFromStore.
         */
        private fun getVersionForceUpdate(
            context: Context,
            isClientFromStore: Boolean,
        ) {
            ForceUpdateHelper.showForceUpdateDialog(context, isClientFromStore)
        }

        /**
         * Shared by every result path in this file. The instance property at the end of the class
         * returns this same value.
         */
        var handleResultListener: HandleResultListener? = null

        const val REQUEST_LOGIN_SUCCESS = 273

        const val REQUEST_PAYMENT_SUCCESS = 275

        /**
         * Used only as the startActivityForResult request code in profile; it never reaches the
         * listener.
         */
        private const val REQUEST_CODE_USER_PROFILE = 274

        const val REQUEST_IAP_PACKAGES_SUCCESS = 277

        const val REQUEST_LOGOUT_SUCCESS = 276

        const val REQUEST_PERMISSIONS = 278

        const val REQUEST_LINK_ACCOUNT_SUCCESS = 279

        const val REQUEST_UNLINK_ACCOUNT_SUCCESS = 280

        const val REQUEST_OPEN_NOTIFY_ONESIGNAL = 281

        /**
         * Passed as the result string in every listener call here, for failures as well as
         * successes.
         */
        const val RESULT_OK = "SUCCESS"

        const val CONSUMABLE = "CONSUMABLE"

        const val NON_CONSUMABLE = "NON_CONSUMABLE"

        const val SUBSCRIPTION = "SUBSCRIPTION"

        const val GOOGLE_IN_APP = "GOOGLE_IN_APP"

        const val GOOGLE = "GOOGLE"

        const val FACEBOOK = "FACEBOOK"

        const val REQUEST_FORCE_UPGRADE = 288

        const val REQUEST_PAYMENT_FAILED = 289

        /**
         * Reported by doOpenDialog when the dialog closes, with that dialog's requestId as data.
         */
        const val DIALOG_CLOSED = 290

        /**
         * Casts to Activity, so passing an application context throws ClassCastException.
         */
        fun doEnableNotification(context: Context) {
            SDKNotificationManager.sdkEnableNotification(context as Activity)
        }

        fun sdkAreNotificationEnabled(context: Context): Boolean = SDKNotificationManager.sdkAreNotificationEnabled(context)

        /**
         * Parameters go unchanged to SDKNotificationManager. The identifier is the same key that
         * doRemoveLocalPush takes to cancel the entry.
         */
        fun doAddLocalPushCountdownOnce(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            seconds: Long,
        ) {
            SDKNotificationManager.sdkAddLocalPushCountdownOnce(
                context,
                identifier,
                title,
                subTitle,
                body,
                seconds,
            )
        }

        /**
         * Same arguments as the one-shot countdown. Whether seconds is the first delay, the repeat
         * period or both is decided in SDKNotificationManager.
         */
        fun doAddLocalPushCountdownRepeat(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            seconds: Long,
        ) {
            SDKNotificationManager.sdkAddLocalPushCountdownRepeat(
                context,
                identifier,
                title,
                subTitle,
                body,
                seconds,
            )
        }

        /**
         * Two overloads: this one takes calendar fields with minute defaulting to 0, and the next
         * takes a Date. Both forward to the same-named SDKNotificationManager method.
         */
        fun doAddLocalPushTimingOnce(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            year: Int,
            month: Int,
            date: Int,
            hour: Int,
            minute: Int = 0,
        ) {
            SDKNotificationManager.sdkAddLocalPushTimingOnce(
                context,
                identifier,
                title,
                subTitle,
                body,
                year,
                month,
                date,
                hour,
                minute,
            )
        }

        fun doAddLocalPushTimingOnce(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            date: Date,
        ) {
            SDKNotificationManager.sdkAddLocalPushTimingOnce(context, identifier, title, subTitle, body, date)
        }

        // Function để cài đặt lịch nhắc nhở hằng ngày
        fun doAddLocalPushTimingRepeatDay(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            hour: Int,
            minute: Int,
            second: Int = 0,
        ) {
            // second defaults to 0, so a daily reminder given only hour and minute fires on the
            // minute.
            SDKNotificationManager.sdkAddLocalPushTimingRepeatDay(
                context,
                identifier,
                title,
                subTitle,
                body,
                hour,
                minute,
                second,
            )
        }

        /**
         * Trong đó:
         * * weekday: 1 = Chủ nhật, 2 = Thứ 2 ... 7 = Thứ 7
         *   */
        fun doAddLocalPushTimingRepeatWeek(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            weekday: Int,
            hour: Int,
            minute: Int = 0,
            second: Int = 0,
        ) {
            // weekday follows the numbering in the comment above and is forwarded without checks.
            SDKNotificationManager.sdkAddLocalPushTimingRepeatWeek(
                context,
                identifier,
                title,
                subTitle,
                body,
                weekday,
                hour,
                minute,
                second,
            )
        }

        /**
         * Trong đó:
         * + Một trong 2 giá trị [day, weekday] phải có giá trị, [day] xét ưu tiên.
         * + [week]: 1 -> dương lịch, 2 -> âm lịch
         * + [weekday]: 1 = Chủ nhật, 2 = Thứ 2 ... 7 = Thứ 7
         * + [day]: ngày trong tháng
         * >>
         * Ex:
         * - Hàng tháng ngày 3 lúc 6h sáng
         *      >> week = 1, day = 3, hour = 6, minute = 0, second = 0
         * - Hàng tháng mỗi thứ 4 lúc 7 sáng
         *      >> week = 1, weekDay = 4, hour = 7, minute = 0, second = 0
         * */
        fun doAddLocalPushTimingRepeatMonth(
            context: Context,
            identifier: String,
            title: String,
            subTitle: String,
            body: String,
            day: Int?,
            week: Int?,
            weekDay: Int?,
            hour: Int,
            minute: Int = 0,
            second: Int = 0,
        ) {
            // The callee takes week, weekDay and day in that order, while this method takes day
            // first. Keep the reordering if either signature changes. The success flag and message
            // are only logged and never reach handleResultListener.
            SDKNotificationManager.sdkAddLocalPushTimingRepeatMonth(
                context,
                identifier,
                title,
                subTitle,
                body,
                week,
                weekDay,
                day,
                hour,
                minute,
                second,
            ) { success, message ->
                Log.i("VIHUB", "success doAddLocalPushTimingRepeatMonth::$success, message::$message")
            }
        }

        /**
         * The outcome is only logged; the game learns nothing about whether the identifier
         * existed.
         */
        fun doRemoveLocalPush(
            context: Context,
            identifier: String,
        ) {
            SDKNotificationManager.sdkRemoveLocalPush(context, identifier) { success, message ->
                Log.i("VIHUB", "success doRemoveLocalPush::$success, message::$message")
            }
        }

        /**
         * Removes every local push this SDK has scheduled; the result is logged only.
         */
        fun doRemoveAllLocalPush(context: Context) {
            SDKNotificationManager.sdkRemoveAllLocalPush(context) { success, message ->
                Log.i("VIHUB", "success doRemoveAllLocalPush::$success, message::$message")
            }
        }

        /**
         * Each call replaces trackingHelper with a new TrackingHelper. The casts assume the
         * application context is an Application. Calling this before localizedContext is set would
         * pass "" as the dev key.
         */
        fun trackingAFSetting(context: Context) {
            // Lấy Application context từ context được truyền vào
            val appContext = context.applicationContext as Application
            val appsFlyerDevKey = getStringResource(R.string.af_dev_key)
            // Khởi tạo TrackingHelper
            trackingHelper =
                TrackingHelper(
                    appContext,
                    appsFlyerDevKey,
                    IS_DEBUG_APPSFLYER,
                )
        }

        @JvmOverloads
        fun doAFCustomTracking(
            eventName: String,
            eventValues: Map<String, Any>,
            trackRgsOnly: Boolean = false,
        ) {
            trackingHelper?.logEvent(eventName, eventValues, trackRgsOnly)
        }

        // Đặt listener để VS có thể gọi lại
        fun setResultListener(listener: HandleResultListener) {
            // Replaces any earlier listener, including the printing fallback that doInitialize
            // installs.
            handleResultListener = listener
        }

        // Hàm trả về chuỗi đa ngôn ngữ theo context hiện tại
        fun getStringResource(resourceId: Int): String = if (localizedContext != null) localizedContext?.getString(resourceId).toString() else ""

        /**
         * Formats the localized string with the given arguments; for example, a resource "Hello
         * %1$s" with params1 "An" returns "Hello An". Like the other overloads, it returns ""
         * before a locale has been set.
         */
        fun getStringResource(
            resourceId: Int,
            params1: String,
        ): String = if (localizedContext != null) localizedContext?.getString(resourceId, params1).toString() else ""

        fun getStringResource(
            resourceId: Int,
            params1: String,
            params2: String,
        ): String = if (localizedContext != null) localizedContext?.getString(resourceId, params1, params2).toString() else ""

        /**
         * Manufacturer and model joined by a single space.
         */
        fun getDeviceName(): String = Build.MANUFACTURER + " " + Build.MODEL

        /**
         * Shows a progress dialog, validates any stored token on the IO dispatcher and then
         * chooses between auto-login and the login screen on the main thread. The outcome is not
         * reported through handleResultListener here.
         */
        fun doLogin(activity: Activity) {
            val context: Context? = contextRef?.get()

            // Check token
            var keyToken = doGetAccessToken()
            // A stored token is checked against the server first. Only a UserProfile with status
            // true counts as a valid session; any other value, including the "" that validateToken
            // returns on error, falls back to the login screen.
            if (keyToken.length > 0) {
                // Built from the weak context, which may differ from the activity argument; it
                // stays visible for the whole network round trip.
                val progressDialog = ProgressDialog(context)
                progressDialog.show()
                CoroutineScope(Dispatchers.Main).launch {
                    // validateToken blocks on the network, so it runs on the IO dispatcher while
                    // the main thread stays free.
                    val result =
                        withContext(Dispatchers.IO) {
                            // Call API
                            VS.validateToken()
                        }
                    // Dismissed before the branch, so the dialog closes on both outcomes.
                    progressDialog.dismiss()
                    if (result is UserProfile && result.status) {
                        // doGetProfile reloads user info and settings; only after that is the
                        // auto-login event sent.
                        VS.doGetProfile()
                        trackingAutoLogin()
                        Log.i(TAG, "Auto login succeeded")
                    } else {
                        Log.i(TAG, "Token validation failed->Start handleLogin")
                        handleLogin(activity)
                    }
                }
            } else {
                Log.i(TAG, "Start handleLogin")
                handleLogin(activity)
            }
        }

        /**
         * Sends af_login with af_success as the Int 1 (doLogout sends the String "1"). Failures
         * are only logged.
         */
        internal fun trackingAutoLogin() {
            try {
                val eventValues = HashMap<String, Any>()
                eventValues["af_success"] = 1
                doAFCustomTracking("af_login", eventValues)
            } catch (ex: Exception) {
                Log.e("VIHUB", "trackingAutoLogin::" + ex.message)
            }
        }

        /**
         * Refreshes settings and stores client credentials in preferences before opening
         * AuthContainerActivity. Both doLogin paths without a valid session end here.
         */
        internal fun handleLogin(activity: Activity) {
            getSettings()
            val clientId: String = getStringResource(R.string.currentAppClientID)
            val clientSecret: String = ""

            // Lưu thông tin client
            val pref: PreferenceUtils = getInstance().pref
            pref.saveString("client_id", clientId)
            pref.saveString("client_secret", clientSecret)

            val intent = Intent(activity, AuthContainerActivity::class.java)
            activity.startActivity(intent)
        }

        private fun openDashboard(activity: Activity) {
            profile(activity)
        }

        /**
         * Three overloads share the same pattern: a given Bitmap, a capture of the current screen,
         * or an image Uri. Each one catches and logs any exception without telling the listener.
         */
        fun doShareImage(
            image: Bitmap,
            activity: Activity,
        ) {
            try {
                ScreenshotShareUtils.shareBitmap(activity, image, "Share Image")
            } catch (e: Exception) {
                Log.e("VIHUB", "Error screenShot::" + e.message)
            }
        }

        fun doShareImage(activity: Activity) {
            try {
                ScreenshotShareUtils.captureAndShare(activity, "Screen Shot")
            } catch (e: Exception) {
                Log.e("VIHUB", "Error screenShot::" + e.message)
            }
        }

        fun doShareImage(
            image: Uri,
            activity: Activity,
        ) {
            try {
                ShareUtils.shareImage(activity, image, "Share Image")
            } catch (e: Exception) {
                Log.e("VIHUB", "Error screenShot::" + e.message)
            }
        }

        /**
         * Errors from ShareUtils are logged and swallowed.
         */
        fun doShareLink(
            activity: Activity,
            url: String,
        ) {
            try {
                ShareUtils.shareLink(activity, url, "Share Link")
            } catch (e: Exception) {
                Log.e("VIHUB", "Error Share Link::" + e.message)
            }
        }

        // Widget
        fun doTurnOnWidget(activity: Activity) {
            // Honours the showFloatButton choice from doInitialize; handleTurnOnWidget, called
            // directly, does not.
            if (!showFloatingButtonInit) {
                Log.d(TAG, "doTurnOnWidget showFloatingButtonInit false")
                return
            }
            handleTurnOnWidget(activity)
        }

        /**
         * The activity argument is not used: the bubble is shown on the Context from contextRef,
         * and the cast throws if that has been cleared. The non-singleton branch removes the old
         * bubble before creating a new manager, so only one is shown.
         */
        fun handleTurnOnWidget(activity: Activity) {
            if (IS_SINGLETON) {
                val context: Context? = contextRef?.get()
                FloatingBubbleManagerSingleton.getInstance().showBubble(context as Context)
            } else {
                handleTurnOffWidget()
                val context: Context? = contextRef?.get()
                floatBubbleManager = FloatingBubbleManager(context as Context)
                floatBubbleManager?.showBubble()
            }
        }

        // Tắt widget
        fun doTurnOffWidget() {
            handleTurnOffWidget()
        }

        /**
         * Removes the bubble from whichever manager the IS_SINGLETON branch selects; in the
         * non-singleton case a null manager is skipped.
         */
        fun handleTurnOffWidget() {
            if (IS_SINGLETON) {
                FloatingBubbleManagerSingleton.getInstance().removeBubble()
            } else {
                floatBubbleManager?.removeBubble()
            }
        }

        /**
         * Runs on the UI thread, so it can be called from a background thread. Only onClosed
         * reaches the listener, as DIALOG_CLOSED; onOpened and onError are logged only.
         */
        fun doOpenDialog(
            activity: Activity,
            url: String,
            requestId: String,
            ratioPercent: Int,
        ) {
            activity.runOnUiThread {
                DialogHelper.doOpenDialog(
                    activity,
                    url,
                    requestId,
                    ratioPercent,
                    object : DialogHelper.Listener {
                        override fun onOpened(requestId: String) {
                            Log.d(TAG, "open dialog requestId = $requestId")
                        }

                        override fun onClosed(requestId: String) {
                            Log.d(TAG, "close dialog requestId = $requestId")
                            handleResultListener?.onActionComplete(
                                VS.DIALOG_CLOSED,
                                VS.RESULT_OK,
                                requestId,
                            )
                        }

                        override fun onError(
                            requestId: String,
                            error: String,
                        ) {
                            Log.d(
                                TAG,
                                "close dialog requestId = $requestId -- error=$error",
                            )
                        }
                    },
                )
            }
        }

        fun doShowProfile(activity: Activity) {
            profile(activity)
        }

        /**
         * Each restored purchase is reported as REQUEST_PAYMENT_SUCCESS with data "Restore:
         * <record>". Restore errors are only logged, so the game gets no failure code here.
         */
        fun doAutoConsumeIAP(
            activity: Activity,
            params: Map<String, Any>,
        ) {
            BillingService
                .getInstance(activity)
                .restorePurchases(
                    onSuccess = { record ->
                        // callback đây, trả về đối tượng [record]  để game xử lí
                        handleResultListener?.onActionComplete(
                            VS.REQUEST_PAYMENT_SUCCESS,
                            VS.RESULT_OK,
                            "Restore: $record",
                        )
                    },
                    onError = { error ->
                        Log.w("BillingRestore", "Restore failed: $error")
                    },
                )
        }

        /**
         * The three PaymentConditionalHelper checks run in order, and the first one that is true
         * opens a confirmation screen and returns. For example, if showAccountAndOrderInfo is
         * true, the other two are not consulted. The purchase then waits for that screen's
         * callback. When none is true, the purchase starts at once.
         */
        fun doProcessIAP(
            activity: Activity,
            params: Map<String, Any>,
        ) {
            val headerTitle = getStringResource(R.string.lbl_header_dialog_notify)
            // check conditional show dialogInfo and processIAP
            if (PaymentConditionalHelper.showAccountAndOrderInfo()) {
                // TH1: hiện thị chọn nhân vật và xác nhận giao dịch
                updateAccountPurchase(
                    activity,
                    headerTitle,
                    getStringResource(R.string.msg_update_payment_th1),
                    params,
                )
                return
            } else if (PaymentConditionalHelper.showOrderInfo()) {
                // TH2: hiện thị chọn xác nhận giao dịch
                updateAccountPurchase(
                    activity,
                    headerTitle,
                    getStringResource(R.string.msg_update_payment_th2),
                    params,
                )
                return
            } else if (PaymentConditionalHelper.showAccountInfo()) {
                // TH3: hiện thị chọn nhân vật
                updateAccountPurchase(
                    activity,
                    headerTitle,
                    getStringResource(R.string.msg_update_payment_th3),
                    params,
                )
                return
            }

            BillingService
                .getInstance(activity)
                .processNewPurchase(
                    params,
                    onSuccess = {
                        handleResultListener?.onActionComplete(
                            VS.REQUEST_PAYMENT_SUCCESS,
                            VS.RESULT_OK,
                            "Payment success",
                        )
                    },
                    onError = { error ->
                        handleResultListener?.onActionComplete(
                            VS.REQUEST_PAYMENT_FAILED,
                            VS.RESULT_OK,
                            error,
                        )
                    },
                )
        }

        /**
         * The callback is registered with CallbackManager before CustomConfirmActivity starts, so
         * it is in place when that screen reports back. When it fires, a success toast is shown
         * and the purchase runs with the original purchaseData; the callback's own data is
         * ignored.
         */
        private fun updateAccountPurchase(
            activity: Activity,
            title: String,
            msg: String,
            purchaseData: Map<String, Any>,
        ) {
            CallbackManager.setCallback { data ->
                CustomToast.showToast(
                    activity,
                    getStringResource(R.string.msg_update_payment_info_scc),
                    CustomToast.SUCCESS,
                )
                BillingService
                    .getInstance(activity)
                    .processNewPurchase(
                        purchaseData,
                        onSuccess = {
                            handleResultListener?.onActionComplete(
                                VS.REQUEST_PAYMENT_SUCCESS,
                                VS.RESULT_OK,
                                "Payment success",
                            )
                        },
                        onError = { error ->
                            handleResultListener?.onActionComplete(
                                VS.REQUEST_PAYMENT_FAILED,
                                VS.RESULT_OK,
                                error,
                            )
                        },
                    )
            }

            val intent = Intent(activity, CustomConfirmActivity::class.java)
            intent.putExtra("msg", msg)
            intent.putExtra("activity", "payment")
            activity.startActivity(intent)
        }

        /**
         * Logs a content-view event for the user settings screen and then opens AccountActivity
         * for a result.
         */
        private fun profile(activity: Activity) {
            Utils.logContentViewEvent(TrackingScreenName.UserSettingScreen.toString())
            activity.startActivityForResult(
                Intent(
                    activity,
                    AccountActivity::class.java,
                ),
                REQUEST_CODE_USER_PROFILE,
            )
        }

        /**
         * The logout event is tracked before the helper call, so it is sent even when a cleared
         * context skips the actual logout.
         */
        fun doLogout() {
            try {
                doAFCustomTracking("af_logout", mutableMapOf(Pair("af_success", "1")))
                val context = contextRef?.get()
                vsHelperRef = WeakReference(if (context != null) VSHelper(context) else null)
                vsHelperRef.get()?.logout()
            } catch (ex: Exception) {
                Log.e("VIHUB", "DO LOG OUT ERR:: " + ex.message)
            }
        }

        fun showRequestKYC(
            context: Activity,
            profile: UserProfile,
        ) {
            VSDialogHelper.showRequestUpdatePersonalInfo(context, profile)
        }

        fun getAdID(): String? = advertisingID

        // api đăng nhập tự động
        fun doGetProfile() {
            // With no stored access token, nothing is requested. Otherwise user info and then
            // settings are fetched through fresh VSHelper instances.
            val context = contextRef?.get()
            try {
                val accessToken = PreferenceUtils(context).getString("access_token", null)
                if (accessToken.isNullOrEmpty()) {
                    return
                }
                vsHelperRef = WeakReference(if (context != null) VSHelper(context) else null)
                vsHelperRef.get()?.getUserInfo()
                getSettings()
            } catch (ex: Exception) {
                Log.e("VIHUB", "DO GET PROFILE ERR:: " + ex.message)
            }
        }

        /**
         * Returns the UserProfile on success and "" on any exception, hence the Any type; callers
         * test the result with is. blockingGet blocks the calling thread, which doLogin moves onto
         * Dispatchers.IO.
         */
        internal fun validateToken(): Any {
            val service = ServiceUtils.createSgameService()
            return try {
                service.getUserProfile1().blockingGet()
            } catch (e: Exception) {
                Log.e("VIHUB", "ERR validateToken:: " + e.message)
                ""
            }
        }

        /**
         * Unlike doTurnOnWidget, this is not gated by showFloatingButtonInit.
         */
        fun doTurnOnWarningWidget() {
            if (IS_SINGLETON) {
                val context: Context? = contextRef?.get()
                FloatingAgeManagerSingleton.getInstance().showBubble(context as Context)
            } else {
                doTurnOffWarningWidget()
                val context: Context? = contextRef?.get()
                floatAgeManager = FloatingAgeManager(context as Context)
                floatAgeManager?.showBubble()
            }
        }

        fun doTurnOffWarningWidget() {
            if (IS_SINGLETON) {
                FloatingAgeManagerSingleton.getInstance().removeBubble()
            } else {
                floatAgeManager?.removeBubble()
            }
        }

        /**
         * Does nothing when contextRef is unset or cleared, because the VSHelper reference is then
         * null.
         */
        fun getSettings() {
            val context: Context? = contextRef?.get()
            vsHelperRef = WeakReference(if (context != null) VSHelper(context) else null)
            vsHelperRef.get()?.getSettings()
        }

        /**
         * Returns "{data: <stored json>}" when products are stored and "" when none are; for
         * example, a stored "[]" returns "{data: []}".
         */
        fun doGetIAPProducts(): String = getIAPProducts(false).toString()

        /**
         * With isList true, it parses the stored JSON into IAPProductModel objects with Gson.
         * Otherwise it re-reads the same preference and wraps it as a string.
         */
        private fun getIAPProducts(isList: Boolean? = false): Any {
            val context: Context? = contextRef?.get()
            val pref: PreferenceUtils = PreferenceUtils(context)
            val productsJson = pref.getString("iap_products", null)
            if (isList == true) {
                val listType: Type = object : TypeToken<List<IAPProductModel>>() {}.type
                val products: List<IAPProductModel> = Gson().fromJson(productsJson, listType)
                return products
            } else {
                val productsJson = pref.getString("iap_products", null)
                if (!productsJson.isNullOrEmpty()) {
                    return "{data: $productsJson}"
                }
                return productsJson ?: ""
            }
        }

        /**
         * Throws NullPointerException if contextRef is unset or cleared. Returns before billing
         * setup finishes, since the work is launched on a new IO scope.
         */
        fun initGetIAPProducts() {
            val context: Context =
                contextRef?.get() ?: throw NullPointerException(
                    "null cannot be cast to non-null type android.content.Context",
                )
            val helper = ProductStoreHelper()
            // initBilling waits for the package list, so it runs off the main thread
            CoroutineScope(Dispatchers.IO).launch { helper.initBilling(context) }
        }

        private fun getProductsAsync(): Any? {
            val context: Context? = contextRef?.get()
            val helper = ProductStoreHelper()
            return helper.getProductsFromServer(context as Context)
        }

        /**
         * Returns "" when no token is stored or reading fails; doLogin treats "" as not logged in.
         */
        fun doGetAccessToken(): String {
            try {
                val context = contextRef?.get()
                return PreferenceUtils(context).getString("access_token", null) ?: ""
            } catch (ex: Exception) {
                Log.e("VIHUB", "DO GET ACCESS TOKEN ERR:: " + ex.message)
                return ""
            }
        }

        /**
         * Same fallback rules as doGetAccessToken, applied to the "refresh_token" key.
         */
        fun doGetRefreshToken(): String {
            try {
                val context = contextRef?.get()
                return PreferenceUtils(context).getString("refresh_token", null) ?: ""
            } catch (ex: Exception) {
                Log.e("VIHUB", "DO GET KEY_REFRESH TOKEN ERR:: " + ex.message)
                return ""
            }
        }

        /**
         * A passed ctx takes precedence over contextRef. Replacing localizedContext changes every
         * later getStringResource result, and the short code is also sent to the server through a
         * new VSHelper.
         */
        fun doChangeLanguage(
            langCode: String,
            ctx: Context? = null,
        ) {
            val normalizedCode = langCode.split("-")[0] // "pt-BR" -> "pt"
            Log.i("VIHUB", "doChangeLanguage:: $langCode - normalized:: $normalizedCode")

            val localeContext = ctx ?: contextRef?.get()
            localizedContext = LocaleHelper.setLocale(localeContext, normalizedCode)

            // Update lang SDK
            val reqParams: Map<String, String> = mutableMapOf(Pair("language", normalizedCode))
            vsHelperRef = WeakReference(if (localeContext != null) VSHelper(localeContext) else null)
            vsHelperRef.get()?.updateLangServer(reqParams)
        }

        /**
         * Called from onActivityStarted for every Activity. When one Activity replaces another,
         * the new one's start comes before the old one's stop.
         */
        fun onSessionStart() {
            returnLogger?.onSessionStart()
        }

        /**
         * Called from onActivityStopped, so every stopped Activity ends a session, not only the
         * app going to the background.
         */
        fun onSessionEnd() {
            returnLogger?.onSessionEnd()
        }

        /**
         * Returns the input text unless the server answers with status true and non-null data.
         * Errors are logged, and the network call blocks the caller.
         */
        fun doTranslate1(
            text: String,
            targetLang: String,
        ): String {
            var translateText = text
            try {
                val response = handleTranslate(text, targetLang)
                if (response.status == true && response.data != null) {
                    translateText = response.data.translatedText
                }
            } catch (ex: Exception) {
                Log.e("VIHUB", "ERR DO TRANSLATE:: " + ex.message)
            }
            return translateText
        }

        /**
         * The prepared response carries data that echoes the input text, and it is returned
         * whenever handleTranslate throws. A successful call replaces it entirely with the
         * server's response.
         */
        fun doTranslate(
            text: String,
            targetLang: String,
        ): TranslateResponse {
            var response = TranslateResponse()
            response.setData(
                TranslateResponse()
                    .apply {
                        originalText = text
                        sourceLanguage = ""
                        translatedText = text
                        this.targetLanguage = targetLang
                    },
            )
            try {
                response = handleTranslate(text, targetLang)
            } catch (ex: Exception) {
                Log.e("VIHUB", "ERR DO TRANSLATE:: " + ex.message)
            }
            return response
        }

        /**
         * Blocks on the calling thread and lets network and parsing exceptions reach the two
         * public callers, which catch them.
         */
        private fun handleTranslate(
            text: String,
            targetLang: String,
        ): TranslateResponse {
            val service = ServiceUtils.createSgameService()
            val params =
                mapOf(
                    "text" to text,
                    "targetLang" to targetLang,
                )
            return service.getTranslate(params).blockingGet()
        }

        // Open Binding Account
        fun doOpenBindingAccount() {
            val context = contextRef?.get()
            // The "navigateTo" extra with value "accountLinking" asks AccountActivity for its
            // linking view instead of its default screen.
            val intent =
                Intent(
                    context,
                    AccountActivity::class.java,
                ).apply {
                    putExtra("navigateTo", "accountLinking")
                }
            // Silently does nothing when contextRef has been cleared.
            context?.startActivity(intent)
        }

        /**
         * This and the three methods after it differ only in link versus unlink and in the
         * SocialType name passed. Each casts contextRef to Activity and throws if it is cleared.
         * Results arrive through AccountLinkingHelper, which onActivityResult feeds.
         */
        fun doBindingAccountGG() {
            val context = contextRef?.get() as Activity

            AccountLinkingHelper
                .getInstance(context)
                .linkAccount(SocialType.GOOGLE.toString())
        }

        /**
         * Unlinks the Google account through the AccountLinkingHelper bound to the current
         * Activity.
         */
        fun doUnBindingAccountGG() {
            val context = contextRef?.get() as Activity

            AccountLinkingHelper
                .getInstance(context)
                .unlinkAccount(SocialType.GOOGLE.toString())
        }

        /**
         * Links a Facebook account using the same Activity and helper as the Google variant.
         */
        fun doBindingAccountFB() {
            val context = contextRef?.get() as Activity

            AccountLinkingHelper
                .getInstance(context)
                .linkAccount(SocialType.FACEBOOK.toString())
        }

        /**
         * Unlinks the Facebook account; it needs the same live Activity as the other three.
         */
        fun doUnBindingAccountFB() {
            val context = contextRef?.get() as Activity

            AccountLinkingHelper
                .getInstance(context)
                .unlinkAccount(SocialType.FACEBOOK.toString())
        }

        /**
         * The choice between the external browser and the in-app WebViewActivity comes from
         * Utils.isUrlOpenExternalBrowser and is made on the UI thread. Only the in-app path passes
         * the title on.
         */
        fun doOpenWebView(
            urlString: String,
            title: String,
        ) {
            val activity = contextRef?.get() as Activity

            activity.runOnUiThread {
                val isOpenExternal = Utils.isUrlOpenExternalBrowser(urlString)
                Log.d("VIHUB", "doOpenWebView $urlString -> isUrlOpenExternalBrowser: $isOpenExternal")

                if (isOpenExternal) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString))
                    activity.startActivity(intent)
                } else {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("url", urlString)
                    intent.putExtra("title", title)
                    activity.startActivity(intent)
                }
            }
        }

        /**
         * Every result is passed on unfiltered; within this file it is the only way activity
         * results reach AccountLinkingHelper.
         */
        fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?,
        ) {
            return AccountLinkingHelper.onActivityResult(requestCode, resultCode, data)
        }

        /**
         * Blocks until the server answers and returns an empty list on any Throwable or null data.
         * Before a locale is set, the client id sent is "".
         */
        fun doGetAnnouncement(): List<AnnouncementResponse.AnnouncementData?> {
            val clientId: String = getStringResource(R.string.currentAppClientID)
            var announList: List<AnnouncementResponse.AnnouncementData?> = emptyList()
            try {
                val service = ServiceUtils.createSgameService()
                val response = service.getAnnouncement(clientId).blockingGet()
                announList = response.data ?: emptyList()
                Log.i("VIHUB", "get announcement success")
            } catch (e: Throwable) {
                Log.e("VIHUB", "get announcement failed: ${e.message}", e)
                announList = emptyList()
            }
            return announList
        }

        /**
         * The gift code is RSA-encrypted with EncryptUtils before sending. subscribeOn does not
         * spare the caller: blockingGet still waits. On success, message holds response.data;
         * otherwise it holds the server's message. Any exception gives status false and a fixed
         * English message.
         */
        fun doActiveGiftCode(
            giftCode: String,
            characterId: String?,
            serverId: String?,
        ): ActiveGiftCodeResult {
            val clientID: String = getStringResource(R.string.currentAppClientID)
            val result = ActiveGiftCodeResult()
            val req = GiftCodeRequest()
            req.client_id = clientID
            req.character_id = characterId
            req.giftcode = EncryptUtils.encryptRSA(giftCode)
            req.server_id = serverId
            try {
                val service = ServiceUtils.createSgameService()
                val response = service.activeGiftCode(req).subscribeOn(Schedulers.io()).blockingGet()
                result.status = response.status
                if (response.status == true) {
                    result.message = response.data
                } else {
                    result.message = response.message
                }
            } catch (ex: Exception) {
                Log.e("VIHUB", "Giftcode ERR337:: " + ex.message)
                result.status = false
                result.message = "Something went wrong, unable to redeem the gift code at the moment"
            }
            return result
        }

        /**
         * Opens the Play Store app first and falls back to the web listing only when no Activity
         * handles the market URI. Throws NullPointerException if contextRef is unset or cleared.
         */
        fun doOpenRating() {
            val context: Context =
                contextRef?.get() ?: throw NullPointerException(
                    "null cannot be cast to non-null type android.content.Context",
                )
            val appPackageName = context.packageName
            try {
                val marketIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        "market://details?id=$appPackageName".toUri(),
                    )
                marketIntent.setPackage("com.android.vending")
                context.startActivity(marketIntent)
            } catch (anfe: ActivityNotFoundException) {
                val browserIntent =
                    Intent(
                        Intent.ACTION_VIEW,
                        "https://play.google.com/store/apps/details?id=$appPackageName".toUri(),
                    )
                context.startActivity(browserIntent)
            }
        }

        /**
         * A new DeviceUtils is created on each call, so nothing is cached between calls.
         */
        fun doGetDeviceStorageCapacity(): DeviceUtils.DeviceStorageInfo {
            return DeviceUtils().doGetDeviceStorageCapacity()
        }

        /**
         * Only logs until doInitialize has run, except in two places. A start from a notification
         * calls getInstance, which throws if there is no instance. The resume reattachment catches
         * its own errors.
         */
        fun init(app: Application) {
            app.registerActivityLifecycleCallbacks(
                object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityCreated(
                        activity: Activity,
                        savedInstanceState: Bundle?,
                    ) {
                        Log.i(TAG, "Activity onActivityCreated")
                    }

                    override fun onActivityStarted(activity: Activity) {
                        Log.i(TAG, "Activity onActivityStarted")
                        // Each Activity start begins a session through returnLogger, which is a
                        // no-op before doInitialize.
                        VS.onSessionStart()

                        // push notification
                        val isFromNotification = activity.intent.getBooleanExtra("from_notification", false)
                        // The identifier extra is sent as text; for example, identifier "daily"
                        // yields the data string "{identifier: daily}".
                        if (isFromNotification) {
                            VS.getInstance().handleResultListener?.onActionComplete(
                                VS.REQUEST_OPEN_NOTIFY_ONESIGNAL,
                                VS.RESULT_OK,
                                "{identifier: ${activity.intent.getStringExtra("identifier")}}",
                            )
                            // Reported once: a later start of the same activity is no new open.
                            activity.intent.removeExtra("from_notification")
                        }

                        // A new referrer connection is opened on every activity start and ended
                        // once its setup has answered.
                        val referrerClient = InstallReferrerClient.newBuilder(activity).build()
                        // The connection is ended inside the setup callback for every response
                        // code, so a failed setup does not leave it open.
                        referrerClient?.startConnection(object : InstallReferrerStateListener {
                            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                                    try {
                                        val response: ReferrerDetails? = referrerClient.installReferrer
                                        response?.installReferrer
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                referrerClient.endConnection()
                            }

                            override fun onInstallReferrerServiceDisconnected() {
                            }
                        })
                    }

                    // Reattaching on every resume moves both floating widgets to whichever
                    // Activity is in front; failures are logged under the "Bubble" tag.
                    override fun onActivityResumed(activity: Activity) {
                        Log.i(TAG, "Activity onActivityResumed")
                        try {
                            FloatingBubbleManagerSingleton.getInstance().attachActivity(activity)
                            FloatingAgeManagerSingleton.getInstance().attachActivity(activity)
                        } catch (e: Exception) {
                            Log.e("Bubble", "Error reattaching bubble: ${e.message}")
                        }
                    }

                    override fun onActivityPaused(activity: Activity) {
                        Log.i(TAG, "Activity onActivityPaused")
                    }

                    // The same user-info and linking cleanup also runs in onActivityDestroyed, so
                    // it happens on every stop, including a switch between two of the app's own
                    // Activities.
                    override fun onActivityStopped(activity: Activity) {
                        Log.i(TAG, "Activity onActivityStopped")
                        VS.onSessionEnd()
                        Utils.removeUserInfoKey()
                        AccountLinkingHelper.onDestroy()
                    }

                    override fun onActivitySaveInstanceState(
                        activity: Activity,
                        outState: Bundle,
                    ) {
                        Log.i(TAG, "Activity onActivitySaveInstanceState")
                    }

                    override fun onActivityDestroyed(activity: Activity) {
                        Log.i(TAG, "Activity onActivityDestroyed")
                        Utils.removeUserInfoKey()
                        AccountLinkingHelper.onDestroy()
                    }
                },
            )
        }
    }

    // Lets code that holds the instance, such as the notification branch of onActivityStarted,
    // read the companion's shared listener.
    val handleResultListener: VS.HandleResultListener?
        get() = VS.handleResultListener
}
