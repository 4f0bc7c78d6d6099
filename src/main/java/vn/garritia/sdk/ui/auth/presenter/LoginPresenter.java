/*
 * Signs a user in with email and password and drives a LoginView through sendToView from
 * BasePresenter. The request runs on the RxJava IO scheduler and its result is handled on the
 * Android main thread, where loading is hidden and the response picks the view callback. On
 * success the view gets the tokens, then a profile fetch sets the AppsFlyer customer user id and
 * sends a successful af_login event. On failure a failed af_login event is sent, then the error
 * code picks the view reaction, with code 19 opening an age notice dialog built from stored game
 * preferences.
 */
package vn.garritia.sdk.ui.auth.presenter;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.view.LoginView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomDialog;

public class LoginPresenter extends BasePresenter<LoginView> {

    /**
     * Created with the presenter and shared by the login request and the follow-up profile
     * request.
     */
    final VSService vsService = ServiceUtils.createSgameService();

    /**
     * Returns once the request is subscribed; results arrive later on the main thread. The
     * callbacks capture the credentials map and read the email from it again when logging.
     */
    public void login(final String email, final String password) {
        try {
            // Shown before any network work; the response handler, onError and the catch block
            // each hide it again.
            sendToView(BaseView::showLoading);
            final Map<String, String> map = new HashMap<>();
            map.put("email", email);
            map.put("password", password);
            // The client id comes from the currentAppClientID string resource, not from a
            // parameter as in the other presenters.
            map.put("client_id", VS.Companion.getStringResource(R.string.currentAppClientID));
            // observeOn brings the callbacks back to the main thread, so view methods run on the
            // UI thread.
            vsService
                    .login(map)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<LoginResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(LoginResponse response) {
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (ServiceUtils.isSuccess(response)) {
                                        // The tokens reach the view before the profile is fetched,
                                        // so the view gets them whether or not the profile request
                                        // later succeeds.
                                        view.onLoginSuccess(
                                                response.getData().getAccessToken(),
                                                response.getData().getRefresh_token(),
                                                response.getData().getExpiredTime(),
                                                response.getData().getRefreshExpiredTime()
                                        );
                                        // This request's onError and onComplete are empty, so a
                                        // failed profile fetch changes nothing the view sees.
                                        vsService.getUserProfile()
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new Observer<UserProfile>() {
                                                    @Override
                                                    public void onSubscribe(Disposable d) {
                                                    }

                                                    @Override
                                                    public void onNext(UserProfile response) {
                                                        if (response != null) {
                                                            if (ServiceUtils.isSuccess(response)) {
                                                                AppsFlyerLib.getInstance().setCustomerUserId(response.getData().get_id());

                                                                logLoginEvent(map.get("email"), 1);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                    }

                                                    @Override
                                                    public void onComplete() {
                                                    }
                                                });
                                    } else {

                                        // Sent before branching, so every non-success response
                                        // counts as a failed login, whatever its error code.
                                        logLoginEvent(map.get("email"), 0);
                                        // Each branch also needs getStatus() false. A non-success
                                        // response with status true, or with a code other than 2,
                                        // 4, 18 or 19, falls to the generic showError. For
                                        // example, status false with code 4 calls onLoginFailed
                                        // with the returned account email and the typed password,
                                        // then showError.
                                        if (!response.getStatus() && response.getErrorCode() == 2) {
                                            view.onLoginFailed(response.getMessage());
                                        } else if (!response.getStatus() && response.getErrorCode() == 4) {
                                            // The email comes from the response data, not from
                                            // what the user typed.
                                            String accountEmail = response.getData().getEmail();
                                            view.onLoginFailed(response.getMessage(), accountEmail, password);
                                            view.showError(response.getMessage());
                                        } else if (!response.getStatus() && response.getErrorCode() == 18) {
                                            view.onLoginFailed(response.getMessage(), response.getData().getStateCode());
                                        } else if (!response.getStatus() && response.getErrorCode() == 19) {
                                            showCheckAge();
                                        } else {
                                            view.showError(response.getMessage());
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            sendToView(view -> {
                                view.showError(e.getMessage());
                                view.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Exception ex) {
            // Exceptions thrown while building or subscribing only hide loading; no error text
            // reaches the view.
            System.out.println("EXCEPTION: " + ex);
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Sends an af_login custom event whose single attribute is af_success: 1 from the profile
     * path, 0 from the failure path.
     */
    final void logLoginEvent(final String email, final Integer af_success) {
        Map<String, Object> map = new HashMap<>();
        map.put("af_success", af_success);
        VS.Companion.doAFCustomTracking("af_login", map);
    }

    /**
     * Returns with no dialog when QuickLoginHelper.mActivity is null. The message formats
     * msg_age_game with the game_name and then the game_age preference values; the dialog callback
     * only logs the action.
     */
    final void showCheckAge() {
        Activity mActivity = QuickLoginHelper.mActivity;
        if (mActivity == null) {
            return;
        }
        PreferenceUtils pref = VS.Companion.getInstance().getPref();
        String age = pref.getString("game_age");
        String gameName = pref.getString("game_name");
        CustomDialog.showDialog(mActivity, mActivity.getString(R.string.lbl_header_dialog_notify),
                mActivity.getString(R.string.msg_age_game, gameName, age), false, (action -> {
                    Log.i("VIHUB", "DATA::" + action);
                }));
    }

}
