/*
 * Handles the SDK's account network calls: loading the signed-in user's profile, syncing the
 * language, logging out, loading app settings and checking whether the account is blocked. Each
 * call gets a service from ServiceUtils, runs on the IO scheduler and delivers its result to an
 * anonymous Observer on the Android main thread. These calls share VS's preference store.
 * getSettings writes the app flags through saveLocalSettings, getUserInfo writes the user's
 * fields, and handleCheckKYC reads both to decide whether to report login success to
 * VS.handleResultListener. handleLogout clears the whole store and reports the logout.
 */
package vn.garritia.sdk.helpers

import android.app.Activity
import android.content.Context
import android.util.Log

import com.appsflyer.AppsFlyerLib
import com.facebook.CallbackManager
import com.google.gson.Gson
import com.onesignal.OneSignal

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import vn.garritia.sdk.R
import vn.garritia.sdk.VS
import vn.garritia.sdk.data.model.BaseResponse
import vn.garritia.sdk.data.model.LogOutResponse
import vn.garritia.sdk.data.model.SettingsResponse
import vn.garritia.sdk.data.model.account.UserInfo
import vn.garritia.sdk.data.model.account.UserProfile
import vn.garritia.sdk.data.remote.ServiceUtils
import vn.garritia.sdk.ui.auth.activity.LoginActivity
import vn.garritia.sdk.ui.widget.CustomToast
import vn.garritia.sdk.ui.widget.ProgressDialog
import vn.garritia.sdk.utils.Utils

/**
 * The context is used for dialogs, toasts and OneSignal setup. getUserInfo also casts it to
 * Activity, so when that method is called the context must be an Activity.
 */
class VSHelper(private val context: Context) {
    /**
     * Shows a progress dialog and fetches the profile. When the status is true, it runs the
     * post-login steps in this order: set the AppsFlyer and OneSignal user id, load IAP products,
     * save the profile, show the KYC request, run the KYC gate, reconcile the language, and
     * auto-consume IAP. When the status is false, it acts only on error codes 401 and 6.
     */
    fun getUserInfo() {
        val progressDialog = ProgressDialog(context)
        try {
            progressDialog.show()
            ServiceUtils.createSgameService().getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<UserProfile> {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onNext(response: UserProfile) {
                        if (response.status) {
                            AppsFlyerLib.getInstance().setCustomerUserId(response.data._id)
                            VS.initGetIAPProducts()
                            //OneSignal set
                            OneSignal.setExternalUserId(response.data._id)
                            saveUserInfoSuccess(response)

                            // This local shadows the field with an Activity type. The KYC, locale
                            // and IAP calls below use this local.
                            val context = context as Activity

                            //check show kyc
                            VS.showRequestKYC(context, response)

                            //check kyc
                            handleCheckKYC(context, response)

                            //set lang
                            val lang = LocaleHelper.getLang(context)
                            val paramMap = mutableMapOf("language" to lang)
                            // There are three language cases. If the server has no language, the
                            // local one is sent. If no local language is set, the server's
                            // language is applied. If the two still differ, the local one is sent.
                            // lang is not read again after setLocale, so the comparison below uses
                            // the value read before it.
                            if (response.data.language.isNullOrEmpty()) {
                                updateLangServer(paramMap)
                            } else {
                                if (lang == null) {
                                    LocaleHelper.setLocale(context, response.data.language)
                                }

                                if (lang != response.data.language) {
                                    updateLangServer(paramMap)
                                }
                            }

                            //do auto consume IAP
                            VS.doAutoConsumeIAP(context, mutableMapOf())
                        } else {
                            // Error codes 401 and 6 get the same handling: an unauthorized toast,
                            // then a full handleLogout. The server's other error codes leave the
                            // dialog to onComplete and do nothing else.
                            when (response.errorCode) {
                                401 -> {
                                    CustomToast.showToast(
                                        context,
                                        context.getString(R.string.msg_err_unauthorized),
                                        CustomToast.ERROR
                                    )
                                    handleLogout()
                                }
                            }

                            when (response.errorCode) {
                                6 -> {
                                    CustomToast.showToast(
                                        context,
                                        context.getString(R.string.msg_err_unauthorized),
                                        CustomToast.ERROR
                                    )
                                    handleLogout()
                                }
                            }
                        }
                    }

                    override fun onComplete() {
                        // The dialog is closed here on normal completion, in onError on a failed
                        // request and in the catch block below on a synchronous failure.
                        progressDialog.dismiss()
                    }

                    // A failed request shows the throwable's message. Closing the dialog here
                    // matters because onComplete is not called after onError.
                    override fun onError(e: Throwable) {
                        CustomToast.showToast(context, e.message, CustomToast.ERROR)
                        progressDialog.dismiss()
                    }
                })
        } catch (e: Exception) {
            // This catch only covers exceptions thrown while building or subscribing to the
            // request. Errors that arrive later go to onError.
            CustomToast.showToast(context, e.message, CustomToast.ERROR)
            progressDialog.dismiss()
        }
    }

    /**
     * Update language to server
     */
    fun updateLangServer(params: Map<String, String>) {
        // The call is fire-and-forget. The params map is sent as given, nothing is read back, and
        // failures are either dropped in onError or only logged here.
        try {
            ServiceUtils.createSgameService().updateOptionalProfile(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<BaseResponse<*>> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(response: BaseResponse<*>) {
                        // This log line is written whenever a response arrives, even when its
                        // status is false.
                        Log.i("VIHUB", "UPDATE OPTIONAL SUCCESS")
                    }

                    override fun onError(e: Throwable) {

                    }

                    override fun onComplete() {

                    }

                })
        } catch (e: Exception) {
            Log.i("VIHUB", "ERR UPDATE OPTIONAL:: ${e.message}")
        }
    }

    /**
     * Decides from the saved settings and the user's KYC data whether login may finish,
     * and reports SSO success if so.
     */
    private fun handleCheckKYC(activity: Activity, response: UserProfile) {
        // Reads the settings flags saved by saveLocalSettings. Only is_updated_kyc has a default
        // ("false") when the key is missing.
        val pref = VS.getInstance().pref
        val showPlayerUpdate = pref.getString("show_player_update")
        val isUpdatedKYC =
            pref.getString("is_updated_kyc", "false")
        val checkAgeOnLogin = pref.getString("check_age_login")
        val mGameAge = pref.getString("game_age")
        val isBillVerified = response.data.isBillVerified
        val mDOB = response.data.dob
        val fullname = response.data.fullName
        var needsUpdate = false
        // needsUpdate ends up true when either the full name or the date of birth is missing.
        if (fullname.isNullOrEmpty()) {
            needsUpdate = true
        } else {
            if (mDOB.isNullOrEmpty()) {
                needsUpdate = true
            }
        }
        // These flags are stored as the strings "true" or "false" by saveLocalSettings and
        // saveUserInfoSuccess. Any other value, such as a key that was never saved, skips all
        // three branches and leaves only the needsUpdate check.
        if (showPlayerUpdate == "false" && checkAgeOnLogin == "false") {
            handleCheckSuccess(activity, response)
            return
        } else if (showPlayerUpdate == "true" && isUpdatedKYC == "true" && isBillVerified && checkAgeOnLogin == "false") {
            handleCheckSuccess(activity, response)
            return
        } else if (checkAgeOnLogin == "true" && isUpdatedKYC == "true" && isBillVerified) {
            // The game age is parsed from the stored string before the date of birth is compared
            // against it. If the player is under that age, control falls to the last check, which
            // runs the same age test and fails again, so no success is reported.
            if (Utils.isAgePlus(mDOB, mGameAge.toInt())) {
                handleCheckSuccess(activity, response)
                return
            }
        }
        // Login is also reported as successful when none of the settings branches above matched,
        // provided the profile has both a full name and a date of birth. For example,
        // show_player_update "true" with is_updated_kyc "false" still succeeds if both fields are
        // filled in. With the age check on, a player under the game's age is not (the age notice
        // takes over).
        if (!needsUpdate && (checkAgeOnLogin != "true" || Utils.isAgePlus(mDOB, mGameAge.toInt()))) {
            // If nothing matches, no event is sent to the game. The caller only sees the KYC
            // prompt that VS.showRequestKYC may have shown.
            handleCheckSuccess(activity, response)
        }
    }

    /**
     * Caller function -> Send trigger to game when login
     */
    private fun handleCheckSuccess(
        context: Activity,
        response: UserProfile
    ) {
        //doTurnOnWidget
        VS.doTurnOnWidget(context)

        // return sso event
        val userInfo = UserInfo()
        // Only id, username, validStatus and region are copied into the payload. The game receives
        // them as JSON in the listener's third argument.
        userInfo._id = response.data._id
        userInfo.username = response.data.username
        userInfo.validStatus = response.data.validStatus
        userInfo.region = response.data.region

        // The safe call skips the event when no listener is registered. The widget has already
        // been turned on by this point.
        VS.handleResultListener?.onActionComplete(
            VS.REQUEST_LOGIN_SUCCESS,
            "SUCCESS",
            Gson().toJson(userInfo)
        )
    }

    /**
     * Saves the logged-in user's info to local preferences
     */
    private fun saveUserInfoSuccess(response: UserProfile) {
        // Booleans are stored as the strings "true" or "false", because the store only takes
        // strings. The full profile is also kept as JSON under user_object.
        val pref = VS.getInstance().pref
        val userId = response.data._id
        val username = response.data.username
        val isSignUp = response.data.isSignUp
        val isBillVerified = response.data.isBillVerified
        pref.saveString("custom_user_id", userId)
        pref.saveString("username", username)
        pref.saveString("is_sign_up", isSignUp.toString())
        pref.saveString("is_bill_verified", isBillVerified.toString())
        pref.saveString("user_object", Gson().toJson(response))
    }

    /**
     *
     * Function used to processing user logout logic
     */
    fun logout() {
        // VS.getSettings() is started before the logout request and does not wait for it. The two
        // run independently.
        VS.getSettings()
        try {
            ServiceUtils.createSgameService().logOut()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<LogOutResponse> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(rs: LogOutResponse) {
                        // Only a true status clears local state and reports the logout. On a false
                        // status, just the AppsFlyer user id is reset, and the saved preferences
                        // and widget stay as they are.
                        if (rs.status) {
                            handleLogout()
                        } else {
                            AppsFlyerLib.getInstance().setCustomerUserId(null) //set to null
                        }
                    }

                    override fun onError(e: Throwable) {
                        // A network failure only shows a toast. Local state is left untouched.
                        CustomToast.showToast(context, e.message, CustomToast.ERROR)
                    }

                    override fun onComplete() {

                    }
                })
        } catch (e: Exception) {
            Log.e("ERROR", "Logout ERR:: " + e.message)
            AppsFlyerLib.getInstance().setCustomerUserId(null) //set to null
        }
    }

    //get settings data
    fun getSettings() {
        try {
            val currentAppClientID =
                VS.getStringResource(R.string.currentAppClientID)
            ServiceUtils.createSgameService().getSettings(currentAppClientID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<SettingsResponse> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(rs: SettingsResponse) {
                        if (rs.status) {
                            // The tracking helper is updated only after the new settings are
                            // stored. If the status is false, nothing is saved, and the values
                            // from the last successful load stay in place.
                            saveLocalSettings(rs)

                            //update config mode for tracking tool
                            VS.trackingHelper?.updateConfigMode()

                            //OneSignal enabled?
                            if (!rs.data?.onesignalAppId.isNullOrEmpty()) {
                                OneSignalHelper.init(
                                    context,
                                    rs.data.onesignalAppId
                                )
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        Log.e("VIHUB", "Settings ERR 321:: " + e.message)
                    }

                    override fun onComplete() {}
                })
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("VIHUB", "Settings ERR337:: " + e.message)
        }
    }

    fun checkBlockUser() {
        try {
            // The response body is not inspected at all. Only request errors are logged.
            ServiceUtils.createSgameService().checkBlockAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Any> {
                    override fun onSubscribe(d: Disposable) {

                    }

                    override fun onNext(rs: Any) {

                    }

                    override fun onError(e: Throwable) {
                        Log.e("VIHUB", "Settings ERR 321:: " + e.message)
                    }

                    override fun onComplete() {}
                })
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("VIHUB", "checkBlockUser ERR:: " + e.message)
        }
    }

    /**
     * Save required config, settings to local
     */
    private fun saveLocalSettings(rs: SettingsResponse) {
        try {
            val pref = VS.getInstance().pref
            // Both URLs fall back to an empty string when the server sends null or empty, so the
            // stored value is never null.
            var url_check_agree_tcpp = ""
            val url_check_agree_tcppR = rs.data.urlCheckAgreeTAndCAndPP
            if (!url_check_agree_tcppR.isNullOrEmpty()) {
                url_check_agree_tcpp = rs.data.urlCheckAgreeTAndCAndPP
            }
            var url_request_close_account = ""
            val url_request_close_accountR = rs.data.urlRequestCloseAccount
            if (!url_request_close_accountR.isNullOrEmpty()) {
                url_request_close_account = rs.data.urlRequestCloseAccount
            }
            // Every flag is stored with toString(). handleCheckKYC compares these against the
            // exact strings "true" and "false".
            pref.saveString(
                "show_player_update",
                rs.data.showPlayerUpdate.toString()
            )
            pref.saveString(
                "check_age_login",
                rs.data.checkAgeOnLogin.toString()
            )
            pref.saveString(
                "allow_facebook_login",
                rs.data.allowFacebookLogin.toString()
            )
            pref.saveString(
                "allow_google_login",
                rs.data.allowGoogleLogin.toString()
            )
            pref.saveString(
                "allow_basic_login",
                rs.data.allowBasicLogin.toString()
            )
            pref.saveString(
                "show_register_form",
                rs.data.showRegisterForm.toString()
            )
            pref.saveString(
                "tracking_appsflyer",
                rs.data.trackingAppsflyer.toString()
            )
            pref.saveString(
                "tracking_firebase_analytics",
                rs.data.trackingFirebase.toString()
            )
            pref.saveString("company_code", rs.data.companyCode.toString())
            // ageClassification is stored as text. handleCheckKYC later parses it back with
            // toInt(), so a value that is not numeric only fails at that point.
            pref.saveString("game_age", rs.data.ageClassification.toString())
            pref.saveString("game_name", rs.data.appName)
            pref.saveString(
                "show_commit_enough_18",
                rs.data.showCommitEnough18.toString()
            )
            pref.saveString(
                "show_check_agree_tcpp",
                rs.data.showCheckAgreeTAndCAndPP.toString()
            )
            pref.saveString(
                "url_check_agree_tcpp",
                url_check_agree_tcpp
            )
            pref.saveString(
                "show_request_advanced_account",
                rs.data.showRequestAdvancedAccount.toString()
            )
            pref.saveString(
                "show_request_order_info",
                rs.data.updateInvoiceInfomation.toString()
            )
            pref.saveString(
                "url_request_close_account",
                url_request_close_account
            )
            pref.saveString(
                "allow_login_playfast",
                rs.data.allowLoginPlayFast.toString()
            )
            pref.saveString(
                "allow_verify_email",
                rs.data.allowAuthenEmail.toString()
            )
            pref.saveString(
                "allow_verify_phone",
                rs.data.allowAuthenPhone.toString()
            )
            pref.saveString(
                "show_age_play_time",
                rs.data.showWarningAgeAndPlayTime.toString()
            )
            pref.saveString(
                "age_play_time_warning",
                rs.data.warningMessage
            )
            pref.saveString(
                "show_link_cskh",
                rs.data.showLinkCSKH.toString()
            )
            pref.saveString(
                "link_cskh",
                rs.data.urlLinkCSKH
            )
            pref.saveString(
                "show_link_mini_game",
                rs.data.showLinkMiniGame.toString()
            )
            pref.saveString(
                "link_mini_game",
                rs.data.urlLinkMiniGame
            )
            pref.saveString("onesignal_app_id", rs.data.onesignalAppId)

            //rebuild widget
            VS.doTurnOffWarningWidget()
            VS.doTurnOnWarningWidget()
        } catch (e: Exception) {
            // An exception part-way through stops the remaining saves. Keys already written stay
            // changed, and the widget rebuild is skipped.
            Log.e("VIHUB", "ERR:: " + e.message)
        }
    }

    /**
     * Handle logout event:
     * Clear saved user info
     */
    fun handleLogout() {
        //clear caching pref
        val pref = VS.getInstance().pref
        // This clears every stored key, including the app settings from getSettings, not just the
        // user's data. KYC checks read missing keys until getSettings runs again.
        pref.clear()

        //Cancel all SSO type
        QuickLoginHelper.getInstance(LoginActivity(), CallbackManager.Factory.create())
        // getInstance is called first, with a newly constructed LoginActivity and a fresh
        // CallbackManager, and only then is onLogout called.
        QuickLoginHelper.onLogout()

        //turnoff widget
        VS.doTurnOffWidget()

        //set appsflyer id to null
        AppsFlyerLib.getInstance().setCustomerUserId(null) //set to null

        //return sso event
        VS.handleResultListener?.onActionComplete(
            VS.REQUEST_LOGOUT_SUCCESS,
            "SUCCESS",
            null
        )

        // Activities are finished last, after the game has been told about the logout.
        ActivityHelper.finishAllActivities()
    }
}
