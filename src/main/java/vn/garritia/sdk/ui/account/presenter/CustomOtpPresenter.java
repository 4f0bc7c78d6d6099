/*
 * Drives the OTP entry screen for CustomOtpView: it checks an account OTP, updates the account,
 * renews billing verification and saves KYC data. Each method shows loading, runs its service call
 * on the io scheduler and delivers the response on the main thread through sendToView. Depending
 * on which request succeeded, onVerifyOtpSuccess receives either a channel string ("email" or
 * "phone") or the original params map. A successful KYC save also sends an af_kyc_action tracking
 * event through VS.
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

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.model.account.UpdateAccountResponse;
import vn.garritia.sdk.data.model.account.VerifyAccountResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.CustomOtpView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class CustomOtpPresenter extends BasePresenter<CustomOtpView> {
    private final String TAG = "VIHUB";
    private final VSService vsService;

    public CustomOtpPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Checks the OTP in params. The channel reported on success depends only on whether params
     * contains an "email" key.
     */
    public void accVerifyOtp(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.accountVerifyOtp(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VerifyAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(VerifyAccountResponse verifyAccountResponse) {
                          // Logs the response as JSON before the null check. Gson writes a null
                          // response as "null".
                          Log.i("VIHUB", "AVBBB::" + new Gson().toJson(verifyAccountResponse));
                            if (verifyAccountResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (verifyAccountResponse.getStatus()) {
                                        if (params.containsKey("email")) {
                                            view.onVerifyOtpSuccess("email");
                                        } else {
                                            view.onVerifyOtpSuccess("phone");
                                        }
                                    } else {
                                        // Error code 20 returns after hiding the loading, with no
                                        // error shown. All other failures show the server message.
                                        if (verifyAccountResponse.getErrorCode() == 20) {
                                            return;
                                        }

                                        view.showError(verifyAccountResponse.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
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
    }

    /**
     * Sends params to updateAccount.
     */
    public void updateAccountVerify(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.updateAccount(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UpdateAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(UpdateAccountResponse updateAccountResponse) {
                            if (updateAccountResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    Log.i("VIHUB", "UPDATE::" + new Gson().toJson(updateAccountResponse));
                                    if (updateAccountResponse.getStatus()) {
                                        // Success is always reported as "email", whatever keys
                                        // params holds.
                                        view.onVerifyOtpSuccess("email");
                                    } else {
                                        view.showError(updateAccountResponse.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "ERR::" + e.getMessage());
                            sendToView(view -> {
                                view.showError(e.getMessage());
                                view.hideLoading();
                            });
                        }

                        // Nothing happens on completion. Loading is cleared in onNext, onError or
                        // the catch block.
                        @Override
                        public void onComplete() {

                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "ERR::" + e.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Sends params to accountRenewalBilling. On success the view receives the same params map back
     * instead of a channel string.
     */
    public void updatePaymentVerify(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.accountRenewalBilling(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VerifyAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(VerifyAccountResponse verifyAccountResponse) {
                            if (verifyAccountResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (verifyAccountResponse.getStatus()) {
                                        view.onVerifyOtpSuccess(params);
                                    } else {
                                        view.showError(verifyAccountResponse.getMessage());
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
            Log.e(TAG, "ERR::" + e.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Saves KYC data through updateProfile, the same call that CustomCaptchaPresenter.resendKYCOtp
     * uses.
     */
    public void onSaveKYC(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.updateProfile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseUpdateResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(BaseUpdateResponse response) {
                            Log.i("VIHUB", "KYC::" + new Gson().toJson(response));
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (ServiceUtils.isSuccess(response)) {
                                        // The view is notified before tracking runs. Because
                                        // trackingKycAction catches its own exceptions, a tracking
                                        // failure cannot undo the success shown to the view.
                                        view.onVerifyOtpSuccess(params);
                                        trackingKycAction();
                                    } else {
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
                        public void onComplete() {}
                    });
        } catch (Exception e) {
            Log.i("ERROR", "ERR::" + e.getMessage());
        } finally {
            // This runs right after subscribe returns, normally before the response arrives.
            // Loading is therefore hidden at once, and onNext hides it again when the result
            // comes.
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Sends the af_kyc_action event with no attributes. Any exception is logged and swallowed so
     * it never reaches the caller.
     */
    private void trackingKycAction() {
        try {
            // A raw, empty map, so the event carries no values.
            HashMap values = new HashMap<>();
            VS.Companion.doAFCustomTracking("af_kyc_action", values);
        } catch (Exception e) {
            Log.e("VIHUB", "trackingKycAction ERR::" + e.getMessage());
        }
    }
}
