/*
 * Runs two sign-in flows that share one shape: quick play tied to a device id, and sign-in with a
 * Google or Facebook token. Each sends a request carrying AppsFlyer attribution data. On success
 * it saves the tokens to preferences, then fetches the user profile to set the AppsFlyer customer
 * id, log a registration or login event, store account flags, refresh the SDK profile, show a
 * success toast and close all SDK activities. The pending AuthContainerListener is read from
 * CallbackAuthManager at the start of each call. It is told "Success", "Error" or "Complete" as
 * the chain progresses, and the manager's stored callback is cleared after each notice. Failures
 * are reported through toasts, the age dialog or the unlock screen instead of a view interface.
 */
package vn.garritia.sdk.ui.auth.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.AppsFlyerSource;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.model.account.SocialRequest;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.activity.AuthUnlockAccActivity;
import vn.garritia.sdk.ui.auth.listener.AuthContainerListener;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.auth.view.LoginActivityView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.widget.CustomDialog;
import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.utils.Utils;

public class SigInSocialPresenter extends BasePresenter<LoginActivityView> {

    /**
     * One service instance per presenter, used by both flows for the sign-in request and the
     * profile request.
     */
    VSService vsService = ServiceUtils.createSgameService();

    /**
     * Quick-play sign-in for the given client and device ids; results are handled asynchronously
     * on the main thread.
     */
    public void playNow(String client_id, String device_id) {
        // Read before the try so that the catch block and every callback below use the same
        // listener. Clearing the manager later does not null this local copy.
        AuthContainerListener cb = CallbackAuthManager.getCallback();
        try {
            AppsFlyerSource appsFlyerData = Utils.getAppsFlyerData();
            PlayNowRequest request = new PlayNowRequest();
            request.client_id = client_id;
            request.device_id = device_id;
            // Fixed type marks this as quick play on the request body.
            request.type = "PLAY_NOW";
            request.appsflyer_source = appsFlyerData;

            // Logs the whole request body, device id and attribution data included, serialized
            // with Gson.
            Log.i("VIHUB", "PLAY NOW BODY::"+ new Gson().toJson(request));

            vsService.playNow(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<LoginResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(LoginResponse response) {
                            // A null response does nothing, and the listener is not notified from
                            // this path.
                            if (response != null) {
                                PreferenceUtils pref = VS.Companion.getInstance().getPref();
                                // The returned listener is not used here.
                                VS.Companion.getInstance().getHandleResultListener();
                                if (ServiceUtils.isSuccess(response)) {

                                    String accessToken = response.getData().getAccessToken();
                                    String refreshToken = response.getData().getRefresh_token();
                                    Long expiredTime = response.getData().getExpiredTime();
                                    Long refreshExpiredTime = response.getData().getRefreshExpiredTime();

                                    // Tokens are stored under these keys before the profile is
                                    // fetched. String.valueOf turns a null expiry Long into the
                                    // text "null".
                                    pref.saveString("access_token", accessToken);
                                    pref.saveString("refresh_token", refreshToken);
                                    pref.saveString("expires_in", String.valueOf(expiredTime));
                                    pref.saveString("refresh_expires_in", String.valueOf(refreshExpiredTime));

                                    vsService.getUserProfile()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<UserProfile>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }

                                                @Override
                                                public void onNext(UserProfile userResponse) {
                                                    if (userResponse != null) {
                                                        Context context = VS.Companion.getInstance().getContext();

                                                        if (ServiceUtils.isSuccess(userResponse)) {
                                                            // The listener hears "Success" before the analytics,
                                                            // preference and navigation steps below run.
                                                            if (cb != null) {
                                                                cb.onSuccess("Success");
                                                                CallbackAuthManager.clearCallback();
                                                            }
                                                            // The method comes from the outer sign-in response,
                                                            // not the profile. "REGISTER" sends a registration
                                                            // event labelled "Quickplay"; any other value sends
                                                            // a login event.
                                                            String method = response.getData().getMethod();

                                                            AppsFlyerLib.getInstance().setCustomerUserId(userResponse.getData().get_id());
                                                            if (method.equals("REGISTER")) {
                                                                logRegistrationComplete(userResponse, "Quickplay");
                                                            } else {
                                                                logLoginEvent(userResponse, "Quickplay");
                                                            }

                                                            // Shadows the outer pref; both read the same SDK
                                                            // preferences. The flags are stored as the strings
                                                            // "true" or "false".
                                                            PreferenceUtils pref = VS.Companion.getInstance().getPref();
                                                            boolean isSignUp = userResponse.getData().getIsSignUp();
                                                            boolean isBillVerified = userResponse.getData().getIsBillVerified();
                                                            pref.saveString("is_sign_up", String.valueOf(isSignUp));
                                                            pref.saveString("is_bill_verified", String.valueOf(isBillVerified));

                                                            // Profile refresh, success toast and finishing every
                                                            // tracked activity happen in that order after the
                                                            // flags are saved.
                                                            VS.Companion.doGetProfile();

                                                            CustomToast.showToast(context, VS.Companion.getStringResource(R.string.msg_login_success), CustomToast.SUCCESS);
                                                            ActivityHelper.finishAllActivities();
                                                        } else {
                                                            // A failed profile response shows a toast only for
                                                            // error code 14; other codes show nothing here.
                                                            if (userResponse.getErrorCode() == 14) {
                                                                CustomToast.showToast(context, userResponse.getMessage(), CustomToast.ERROR);
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    // Profile transport errors toast the throwable's
                                                    // message and report "Error".
                                                    CustomToast.showToast(VS.Companion.getInstance().getContext(), e.getMessage(), CustomToast.ERROR);
                                                    if (cb != null) {
                                                        cb.onSuccess("Error");
                                                        CallbackAuthManager.clearCallback();
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // Called after onNext when the profile stream
                                                    // completes. Because cb is a local reference, a
                                                    // listener that already got "Success" or nothing in
                                                    // onNext can also receive "Complete" here.
                                                    if (cb != null) {
                                                        cb.onSuccess("Complete");
                                                        CallbackAuthManager.clearCallback();
                                                    }
                                                }
                                            });
                                } else {
                                    // The listener is told "Error" before the error-code branches
                                    // run, whichever branch follows.
                                    if (cb != null) {
                                        cb.onSuccess("Error");
                                        CallbackAuthManager.clearCallback();
                                    }
                                    // Code 19 opens the age dialog; code 2 opens
                                    // AuthUnlockAccActivity; any other code shows the server
                                    // message as an error toast.
                                    if (response.getErrorCode() == 19) {
                                        showCheckAge();
                                    }
                                    else if (response.getErrorCode() == 2) {
                                        // The unlock screen starts from the SDK's current activity
                                        // with the server message as the "message" extra, and only
                                        // then are the tracked activities finished.
                                        Activity activity = VS.Companion.getInstance().getActivity();
                                        Intent intent = new Intent(activity, AuthUnlockAccActivity.class);
                                        intent.putExtra("message", response.getMessage());
                                        activity.startActivity(intent);
                                        ActivityHelper.finishAllActivities();
                                    }
                                    else {
                                        CustomToast.showToast(VS.Companion.getInstance().getContext(), response.getMessage(), CustomToast.ERROR);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Errors from the sign-in request itself show the throwable's message
                            // and report "Error".
                            CustomToast.showToast(VS.Companion.getInstance().getContext(), e.getMessage(), CustomToast.ERROR);
                            if (cb != null) {
                                cb.onSuccess("Error");
                                CallbackAuthManager.clearCallback();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            // Any exception while building or subscribing is logged and reported to the listener
            // as "Error".
            Log.e("VIHUB", Objects.requireNonNull(e.getMessage()));
            if (cb != null) {
                cb.onSuccess("Error");
                CallbackAuthManager.clearCallback();
            }
        }
    }

    /**
     * Signs in with a social provider token. type is compared with "GOOGLE" for the analytics
     * label, and client_id is passed through to the request.
     */
    public void sigInSocial(String type, String token, String client_id) {
        // Same single-listener capture as playNow; the catch block and all callbacks below share
        // it.
        AuthContainerListener cb = CallbackAuthManager.getCallback();
        try {

            AppsFlyerSource appsFlyerData = Utils.getAppsFlyerData();

            SocialRequest request = new SocialRequest();
            request.type = type;
            request.token = token;
            request.client_id = client_id;
            // Fixed platform marker sent on every social request.
            request.android_sdk = "androidSDK";
            request.appsflyer_source = appsFlyerData;

            vsService.signInSocial(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<LoginResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(LoginResponse response) {
                            if (response != null) {
                                // Shared by the success path below, including the flag writes
                                // inside the profile callback.
                                PreferenceUtils pref = VS.Companion.getInstance().getPref();

                                if (ServiceUtils.isSuccess(response)) {

                                    String accessToken = response.getData().getAccessToken();
                                    String refreshToken = response.getData().getRefresh_token();
                                    Long expiredTime = response.getData().getExpiredTime();
                                    Long refreshExpiredTime = response.getData().getRefreshExpiredTime();

                                    // Same keys and String.valueOf conversion as the quick-play
                                    // flow, so either flow overwrites the other's stored tokens.
                                    pref.saveString("access_token", accessToken);
                                    pref.saveString("refresh_token", refreshToken);
                                    pref.saveString("expires_in", String.valueOf(expiredTime));
                                    pref.saveString("refresh_expires_in", String.valueOf(refreshExpiredTime));

                                    vsService.getUserProfile()
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Observer<UserProfile>() {
                                                @Override
                                                public void onSubscribe(Disposable d) {
                                                }

                                                @Override
                                                public void onNext(UserProfile userResponse) {
                                                    if (userResponse != null) {
                                                        // Unlike playNow, a failed profile response here
                                                        // shows no toast and does nothing; only onError or
                                                        // onComplete can then notify the listener.
                                                        if (ServiceUtils.isSuccess(userResponse)) {
                                                            String method = response.getData().getMethod();

                                                            // The customer id is set before the social sessions
                                                            // are torn down and before the analytics event is
                                                            // sent.
                                                            AppsFlyerLib.getInstance().setCustomerUserId(userResponse.getData().get_id());

                                                            // Drop the social session once the SDK account is signed in
                                                            LoginManager.getInstance().logOut();

                                                            // removeAllCookies with a null callback clears
                                                            // WebView cookies without waiting for the result,
                                                            // and flush writes the cookie store to persistent
                                                            // storage.
                                                            CookieManager.getInstance().removeAllCookies(null);
                                                            CookieManager.getInstance().flush();

                                                            // The current Facebook token is logged, then reset
                                                            // to null if one is still set after logOut.
                                                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                                            Log.i("VIHUB", "accessToken::" + accessToken);

                                                            if (accessToken != null) {
                                                                AccessToken.setCurrentAccessToken(null);
                                                            }

                                                            // The listener hears "Success" only after the social
                                                            // session and cookies are cleared.
                                                            if (cb != null) {
                                                                cb.onSuccess("Success");
                                                                CallbackAuthManager.clearCallback();
                                                            }

                                                            // Any type other than "GOOGLE" is labelled
                                                            // "Facebook"; for example "GOOGLE" gives "Google"
                                                            // and "FACEBOOK" gives "Facebook".
                                                            String methodSocial = type.equals("GOOGLE") ? "Google" : "Facebook";

                                                            // As in playNow, the method comes from the sign-in
                                                            // response: "REGISTER" records a registration with
                                                            // the provider label, and anything else records a
                                                            // login.
                                                            if (method.equals("REGISTER")) {
                                                                logRegistrationComplete(userResponse, methodSocial);
                                                            } else {
                                                                logLoginEvent(userResponse, methodSocial);
                                                            }


                                                            // Uses the pref captured in the outer onNext, so the
                                                            // flags land in the same preferences as the tokens.
                                                            boolean isSignUp = userResponse.getData().getIsSignUp();
                                                            boolean isBillVerified = userResponse.getData().getIsBillVerified();
                                                            pref.saveString("is_sign_up", String.valueOf(isSignUp));
                                                            pref.saveString("is_bill_verified", String.valueOf(isBillVerified));

                                                            // Profile refresh, success toast and closing all
                                                            // tracked activities run last, after the listener
                                                            // and analytics.
                                                            VS.Companion.doGetProfile();

                                                            CustomToast.showToast(VS.Companion.getInstance().getContext(), VS.Companion.getStringResource(R.string.msg_login_success), CustomToast.SUCCESS);
                                                            ActivityHelper.finishAllActivities();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onError(Throwable e) {
                                                    // Profile transport errors toast the message and
                                                    // report "Error" to the listener.
                                                    CustomToast.showToast(VS.Companion.getInstance().getContext(), e.getMessage(), CustomToast.ERROR);
                                                    if (cb != null) {
                                                        cb.onSuccess("Error");
                                                        CallbackAuthManager.clearCallback();
                                                    }
                                                }

                                                @Override
                                                public void onComplete() {
                                                    // Runs after onNext when the profile stream
                                                    // completes, so the listener can receive "Complete"
                                                    // after "Success".
                                                    if (cb != null) {
                                                        cb.onSuccess("Complete");
                                                        CallbackAuthManager.clearCallback();
                                                    }
                                                }
                                            });
                                } else {
                                    // On a non-success response the listener hears "Error" first,
                                    // then a failed login event is sent, then the error code picks
                                    // the UI.
                                    if (cb != null) {
                                        cb.onSuccess("Error");
                                        CallbackAuthManager.clearCallback();
                                    }
                                    logLoginFailedEvent(type);
                                    // Same mapping as playNow: 19 shows the age dialog, 2 opens
                                    // the unlock screen with the server message, and any other
                                    // code shows the message as a toast.
                                    if (response.getErrorCode() == 19) {
                                        showCheckAge();
                                    }
                                    else if (response.getErrorCode() == 2) {
                                        Activity activity = VS.Companion.getInstance().getActivity();
                                        Intent intent = new Intent(activity, AuthUnlockAccActivity.class);
                                        intent.putExtra("message", response.getMessage());
                                        activity.startActivity(intent);
                                        ActivityHelper.finishAllActivities();
                                    }
                                    else {
                                        CustomToast.showToast(VS.Companion.getInstance().getContext(), response.getMessage(), CustomToast.ERROR);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Transport or parsing errors from the sign-in request toast the
                            // message and report "Error".
                            CustomToast.showToast(VS.Companion.getInstance().getContext(), e.getMessage(), CustomToast.ERROR);
                            if (cb != null) {
                                cb.onSuccess("Error");
                                CallbackAuthManager.clearCallback();
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            // Exceptions while building or subscribing the request are logged and reported to the
            // listener as "Error".
            Log.e("VIHUB", Objects.requireNonNull(e.getMessage()));
            if (cb != null) {
                cb.onSuccess("Error");
                CallbackAuthManager.clearCallback();
            }
        }
    }

    /**
     * Sends af_login with af_success set to 1; the event carries no other attribute.
     */
    private void logLoginEvent(UserProfile userResponse, String method) {
        Map<String, Object> map = new HashMap<>();
        map.put("af_success", 1);
        VS.Companion.doAFCustomTracking("af_login", map);
    }

    /**
     * Sends af_login with af_success set to 0; only the social flow calls this.
     */
    private void logLoginFailedEvent(String method) {
        Map<String, Object> map = new HashMap<>();
        map.put("af_success", 0);
        VS.Companion.doAFCustomTracking("af_login", map);
    }

    /**
     * Sends af_complete_registration with af_registration_method set to the label: "Quickplay",
     * "Google" or "Facebook".
     */
    private void logRegistrationComplete(UserProfile userResponse, String method) {
        Map<String, Object> map = new HashMap<>();
        map.put("af_registration_method", method );
        VS.Companion.doAFCustomTracking("af_complete_registration", map);
    }

    /**
     * Uses QuickLoginHelper.mActivity, or authContainerActivity when that is null. The message
     * formats msg_age_game with the game_name and then the game_age preference values, and the
     * dialog callback only logs the action.
     */
    private void showCheckAge() {
        Activity mActivity = QuickLoginHelper.mActivity;
        if (mActivity == null) mActivity = QuickLoginHelper.authContainerActivity;
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String age = pref.getString("game_age");
        String gameName = pref.getString("game_name");
        CustomDialog.showDialog(mActivity, mActivity.getString(R.string.lbl_header_dialog_notify),
                mActivity.getString(R.string.msg_age_game, gameName, age), false, (action -> {
                    Log.i("VIHUB", "DATA::" + action);
                }));
    }
}
