/*
 * Handles the code-verification screen: it checks a verification or unlock code, resends either
 * kind of code, and logs in with email and password. Every request is a form-field map sent
 * through the service client built in the constructor. Each call runs on the io scheduler and is
 * observed on the Android main thread, and results flow back through sendToView with the loading
 * indicator hidden alongside. Each non-null login reply records an af_login tracking event. A
 * failed login with error code 19 opens an age notice dialog on the activity held by
 * QuickLoginHelper instead of showing the error text.
 */
package vn.garritia.sdk.ui.auth.presenter;

import android.app.Activity;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.BaseResponse;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.QuickLoginHelper;
import vn.garritia.sdk.ui.auth.view.AuthVerifyView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomDialog;

public class AuthVerifyPresenter extends BasePresenter<AuthVerifyView> {
    /**
     * Single client used by every request method below.
     */
    VSService vsService;

    public AuthVerifyPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Sends the email and the code. On success the type string picks the callback: "register"
     * calls onVerifySuccess and "login" calls onVerifyLoginSuccess. Any other value only hides the
     * loading indicator. Failure text from the reply or the transport goes to showError.
     */
    public void verifyCode(String email, String code, String type) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("code", code);

            vsService
                .verify(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull BaseResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                // hideLoading runs before the outcome checks, so the indicator is
                                // cleared whichever branch fires.
                                view.hideLoading();
                                if (ServiceUtils.isSuccess(response)) {
                                    // The two checks are independent, but a string equals at most
                                    // one literal, so at most one callback fires. For example,
                                    // type "login" skips this branch and fires
                                    // onVerifyLoginSuccess.
                                    if (type.equals("register")) {
                                        view.onVerifySuccess();
                                    }
                                    if (type.equals("login")) {
                                        view.onVerifyLoginSuccess();
                                    }
                                } else {
                                    view.showError(response.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        sendToView(view -> {
                            view.showError(e.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        } catch (java.lang.Exception e) {
            // The catch covers exceptions thrown while building or subscribing to the request. The
            // finally block hides loading as soon as subscribe returns.
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }


    /**
     * Checks an unlock code. Unlike verifyCode, success is decided by the reply's getStatus flag
     * rather than by ServiceUtils.isSuccess. The whole AuthChangePassResponse is then passed to
     * the one-argument onVerifySuccess.
     */
    public void verifyUnlockAcc(String email, String code) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("code", code);

            vsService
                .verifyUnlockAcc(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AuthChangePassResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull AuthChangePassResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (response.getStatus()) {
                                    view.onVerifySuccess(response);

                                } else {
                                    view.showError(response.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Transport errors go to showError with the throwable's message, and then
                        // loading is hidden.
                        sendToView(view -> {
                            view.showError(error.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {}
                });
        } catch (java.lang.Exception e) {
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Resends the unlock code by calling the same unlockAccount endpoint that starts an unlock,
     * with only the email. Success is reported as onResendCodeSuccess, not as an unlock result.
     */
    public void resendUnlockAcc(String email) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);

            vsService
                .unlockAccount(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseUpdateResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull BaseUpdateResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                // Success here is judged by ServiceUtils.isSuccess on the
                                // BaseUpdateResponse, the same test AuthUnlockAccPresenter uses
                                // for its first request.
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onResendCodeSuccess();
                                } else {
                                    view.showError(response.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        sendToView(view -> {
                            view.showError(e.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        } catch (java.lang.Exception e) {
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Resends a verification code through resendVerifyCode. Success goes to onResendCodeSuccess
     * and failures go to showError.
     */
    public void resendCode(String email) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);

            vsService
                .resendVerifyCode(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull BaseResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onResendCodeSuccess();
                                } else {
                                    view.showError(response.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        sendToView(view -> {
                            view.showError(error.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        } catch (java.lang.Exception e) {
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Logs in with the email, the password and the client ID read from the currentAppClientID
     * string resource. Unlike the other methods, it shows loading itself and has no finally block.
     * Loading is therefore hidden only in the result and error callbacks or in the catch.
     */
    public void login(String email, String password) {
        try {
            sendToView(BaseView::showLoading);
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            params.put("client_id", VS.Companion.getStringResource(R.string.currentAppClientID));

            vsService
                .login(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull LoginResponse response) {
                        // A null reply is skipped, so neither a tracking event nor a view callback
                        // happens.
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (ServiceUtils.isSuccess(response)) {
                                    // A tracking event is recorded for every non-null reply, with
                                    // 1 on success and 0 on failure.
                                    logLoginEvent(params.get("email"), 1);
                                    // The four values from the reply data are passed in this
                                    // order: access token, refresh token, expiry, refresh expiry.
                                    view.onLoginSuccess(response.getData().getAccessToken(), response.getData().getRefresh_token(), response.getData().getExpiredTime(), response.getData().getRefreshExpiredTime());
                                } else {
                                    logLoginEvent(params.get("email"), 0);
                                    // A false status together with error code 19 opens the age
                                    // notice instead of an error message. For example, status
                                    // false with code 19 opens the dialog, while status false with
                                    // code 5 goes to showError.
                                    if (
                                            !response.getStatus() &&
                                                    response.getErrorCode() == 19
                                    ) {
                                        showCheckAge();
                                    } else {
                                        view.showError(response.getMessage());
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        sendToView(view -> {
                            view.showError(error.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        } catch (java.lang.Exception e) {
            // Setup exceptions are printed to standard output, and the loading shown at the start
            // is hidden.
            System.out.println("EXCEPTION: " + e);
            sendToView(BaseView::hideLoading);
        }
    }
    /**
     * Sends an af_login custom tracking event whose af_success parameter is the given 1 or 0.
     */
    private void logLoginEvent(String email,Integer success) {
        Map<String, Object> eventParams = new HashMap<>();
        eventParams.put("af_success", success);
        VS.Companion.doAFCustomTracking("af_login",eventParams);
    }

    /**
     * Shows a notice dialog whose text is the msg_age_game resource, formatted with the game_name
     * and game_age preference strings. It returns at once when QuickLoginHelper.mActivity is null,
     * so in that case a code-19 failure shows nothing. The dialog's result is only logged.
     */
    private void showCheckAge(){
        Activity mActivity=QuickLoginHelper.mActivity;
        if(mActivity==null){
            return;
        }

        PreferenceUtils mPref=VS.Companion.getInstance().getPref();
        String gameAge=mPref.getString("game_age");
        String gameName=mPref.getString("game_name");
        CustomDialog.showDialog(
                mActivity,
                mActivity.getString(R.string.lbl_header_dialog_notify),
                mActivity.getString(R.string.msg_age_game,gameName,gameAge),
                false, result -> {
                    Log.i("VIHUB","DATA::"+result);
                }
        );
    }
}
