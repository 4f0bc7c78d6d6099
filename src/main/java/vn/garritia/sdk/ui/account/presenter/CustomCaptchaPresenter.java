/*
 * Runs the captcha step and OTP resends for CustomCaptchaView. It fetches a captcha, verifies an
 * answer, and resends an account-verification OTP or a KYC profile-update OTP. Every method shows
 * loading, runs its service call on the io scheduler, observes on the main thread and routes
 * results through sendToView. For both resend methods, a failed response with error code 20 is
 * what triggers resendOtpSuccess. Other failures show the server message, and a plain success only
 * logs.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.CaptchaResponse;
import vn.garritia.sdk.data.model.VerifyCaptchaResponse;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.model.account.VerifyAccountResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.CustomCaptchaView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class CustomCaptchaPresenter extends BasePresenter<CustomCaptchaView> {
    private final String TAG = "VIHUB";
    private final VSService vsService;

    public CustomCaptchaPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Requests a new captcha. On success it hands the view a map with the keys captcha, captchaId
     * and captchaVal.
     */
    public void getCaptcha() {
        try {
            sendToView(BaseView::showLoading);
            vsService.getCaptcha()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<CaptchaResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(CaptchaResponse response) {
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    // getData() is used without a null check whenever status is
                                    // true. The three fields are copied into a fresh map on every
                                    // call.
                                    if (response.getStatus()) {
                                        Map<String, String> body = new HashMap<>();
                                        body.put("captcha", response.getData().getCaptcha());
                                        body.put("captchaId", response.getData().getCaptchaId());
                                        body.put("captchaVal", response.getData().getCaptchaVal());
                                        view.getCaptchaSuccess(body);
                                    } else {
                                        // A false status shows the server's message as the error.
                                        view.showError(response.getMessage());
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
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            // This catch only logs. It does not hide the loading shown at the start of the method.
            Log.e(TAG, "GET_CAPTCHA_ERR::" + e.getMessage());
        }
    }

    /**
     * Sends the body unchanged to the captcha verification call.
     */
    public void verifyCaptcha(Map<String, String> body) {
        try {
            sendToView(BaseView::showLoading);
            vsService.verifyCaptcha(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VerifyCaptchaResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(VerifyCaptchaResponse response) {
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    // Success needs both the status and the data flag to be true.
                                    // A response with status true but data false therefore takes
                                    // the error branch.
                                    if (response.getStatus() && response.getData()) {
                                        view.verifyCaptchaSuccess();
                                    } else {
                                        // The error text is always the err_verify_captcha string
                                        // resource read through the VS context. The server's
                                        // message is never shown for verify failures.
                                        view.showError(VS.Companion.getInstance().getContext()
                                                .getString(R.string.err_verify_captcha));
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
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "VERIFY_CAPTCHA_ERR::" + e.getMessage());
        }
    }

    /**
     * Calls the same accountVerifyOtp service method that the OTP check uses. The outcome is
     * interpreted differently here: only error code 20 counts as a resend.
     */
    public void resendOtpVerifyAccount(Map<String, String> params) {
        Log.i("VIHUB", "VERIFY OTP::" + params);
        try {
            sendToView(BaseView::showLoading);
            vsService.accountVerifyOtp(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VerifyAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(VerifyAccountResponse response) {
                            // Logs the whole response as JSON before the null check. Gson turns a
                            // null response into the text "null".
                            Log.i("VIHUB", "VERIFY OTP 123::" + new Gson().toJson(response));
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    // A true status only logs the params. The view sees nothing
                                    // beyond the cleared loading.
                                    if (response.getStatus()) {
                                        Log.i("VIHUB", "VERIFY OTP ACC::" + params);
                                    } else {
                                        // Error code 20 leads to resendOtpSuccess. The return
                                        // skips the showError call below.
                                        if (response.getErrorCode() == 20) {
                                            view.resendOtpSuccess();
                                            return;
                                        }
                                        view.showError(response.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Logs before showing the error, so the failure reaches both the log
                            // and the view.
                            Log.e(TAG, "ERR::" + e.getMessage());
                            sendToView(view -> {
                                view.showError(e.getMessage());
                                view.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "ERR::" + e.getMessage());
        }
    };

    /**
     * Resends the KYC OTP through updateProfile with the given params, the same call that
     * CustomOtpPresenter.onSaveKYC uses to save KYC data.
     */
    public void resendKYCOtp(Map<String, String> params) {
        Log.i("VIHUB", "VERIFY OTP KYC::" + params);
        try {
            sendToView(BaseView::showLoading);
            vsService.updateProfile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseUpdateResponse>() {
                       @Override
                       public void onSubscribe(Disposable d) {

                       }

                       @Override
                       public void onNext(BaseUpdateResponse updateResponse) {
                        if (updateResponse != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                // Success is judged by ServiceUtils.isSuccess here, whereas
                                // resendOtpVerifyAccount reads getStatus. A success only logs.
                                if (ServiceUtils.isSuccess(updateResponse)) {
                                    Log.i("VIHUB", "VERIFY OTP KYC::" + params);
                                } else {
                                    // As in the account resend, only error code 20 counts as a
                                    // resent OTP. Any other failure shows the server message.
                                    if (updateResponse.getErrorCode() == 20) {
                                        view.resendOtpSuccess();
                                        return;
                                    }
                                    view.showError(updateResponse.getMessage());
                                }
                            });
                        }
                       }

                       @Override
                       public void onError(Throwable e) {
                        Log.i("VIHUB", "VERIFY OTP KYC::" + e.getMessage());
                        sendToView(view -> {
                            view.showError(e.getMessage());
                            view.hideLoading();
                        });
                       }

                       // Nothing happens on completion. Loading is hidden by onNext, onError and
                       // the finally block below.
                       @Override
                       public void onComplete() {
                       }
                    });
        } catch (Exception e) {
            Log.i("ERROR", "ERR::" + e.getMessage());
        } finally {
            // The finally block runs as soon as subscribe returns. Because the request runs on the
            // io scheduler, that is normally before the response arrives, so hideLoading follows
            // showLoading at once and onNext calls it again later.
            sendToView(BaseView::hideLoading);
        }
    }
}
