/*
 * Handles the billing-details renewal screen by submitting payment information and reloading the
 * user's profile. Each request runs on the I/O scheduler and its reply is handled on the main
 * thread. The loading indicator is shown before each call and hidden on reply, error or
 * completion. Reply handling hands the original params map back to the view so it still holds what
 * was entered. A successful profile load refreshes the sign-up and billing-verified flags in
 * shared preferences.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.VerifyAccountResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.UpdatePaymentInfoView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class UpdatePaymentInfoPresenter extends BasePresenter<UpdatePaymentInfoView> {
    private final String TAG = "VIHUB";

    private final VSService vsService;

    public UpdatePaymentInfoPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Sends params to the account-renewal billing endpoint, and the reply decides which of three
     * view callbacks runs.
     */
    public void updatePaymentInfo(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.accountRenewalBilling(params).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<VerifyAccountResponse>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(VerifyAccountResponse response) {
                    if (response != null) {
                        sendToView(view -> {
                            view.hideLoading();
                            // Status is checked first, so error codes matter only for failed
                            // replies.
                            if (response.getStatus()) {
                                view.onSaveInfoSuccess(params);
                            } else if (response.getErrorCode() == 20) {
                                // Error code 20 goes to the view's OTP verification callback with
                                // the same params map, so the submitted values are still available
                                // there.
                                view.onVerifyOtp(params);
                            } else {
                                // Any other failure shows the server message.
                                view.showError(response.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    sendToView(view -> {
                        view.showError(throwable.getMessage());
                        view.hideLoading();
                    });
                }

                @Override
                public void onComplete() {
                    // Hides the indicator again once the stream ends, after onNext or without any
                    // emission.
                    sendToView(BaseView::hideLoading);
                }
            });
        } catch (Exception er) {
            // Only failures raised while building or subscribing to the request land here; request
            // failures go to onError.
            Log.e("ERROR UPDATE PAYMENT INFO", "ERR::" + er.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Does the same profile refresh as the account-update presenter, but caches only the two flags
     * and has no logout branch, so every failed reply, authorisation errors included, goes to
     * onGetUserDetailFailed with the server message.
     */
    public void getAccountDetail() {
        try {
            sendToView(BaseView::showLoading);
            vsService.getUserProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<UserProfile>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(UserProfile userProfile) {
                    if (userProfile != null) {
                        sendToView(view -> {
                            view.hideLoading();
                            if (ServiceUtils.isSuccess(userProfile)) {
                                // The analytics library is given the server-side user id for
                                // attributing later events.
                                AppsFlyerLib.getInstance().setCustomerUserId(userProfile.getData().get_id());
                                PreferenceUtils pref = vn.garritia.sdk.VS.Companion.getInstance().getPref();
                                boolean is_signUp = userProfile.getData().getIsSignUp();
                                boolean is_bill_verified = userProfile.getData().getIsBillVerified();
                                // The flags are saved as "true" or "false" strings.
                                pref.saveString("is_sign_up", String.valueOf(is_signUp));
                                pref.saveString("is_bill_verified", String.valueOf(is_bill_verified));
                                view.onGetUserDetailSuccess(userProfile);
                            } else {
                                view.onGetUserDetailFailed(userProfile.getMessage());
                            }
                        });
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    sendToView(view -> {
                        view.showError(throwable.getMessage());
                        view.hideLoading();
                    });
                }

                @Override
                public void onComplete() {
                    sendToView(BaseView::hideLoading);
                }
            });
        } catch (Exception er) {
            Log.e(TAG, "ERR::" + er.getMessage());
        } finally {
            // This finally block runs as soon as subscribe returns, before the reply arrives,
            // because the request itself executes on the I/O scheduler.
            sendToView(BaseView::hideLoading);
        }
    }
}
