/*
 * Drives an account verification screen by submitting an OTP check and fetching the user profile,
 * reporting each outcome to the attached AccountVerificationView. Both requests follow the same
 * order: show loading on the calling thread, run the service call on the RxJava io scheduler, then
 * deliver results on the Android main thread through sendToView. A successful profile fetch also
 * writes the sign-up flag, the bill-verification flag and the whole profile as JSON into the SDK
 * preferences. These writes happen only on that path.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.util.Log;

import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.VerifyAccountResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.AccountVerificationView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class AccountVerificationPresenter extends BasePresenter<AccountVerificationView> {
    private final String TAG = "VIHUB";
    /**
     * Created once in the constructor and reused for every request this presenter sends.
     */
    private final VSService vsService;

    public AccountVerificationPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Sends params unchanged as the OTP check. The channel reported to the view depends only on
     * whether params has an "email" key. A map holding both email and phone keys is reported as
     * "email", and a map with neither is reported as "phone".
     */
    public void verifyOtp(Map<String, String> params) {
        try {
            // Loading is shown before subscribing. Each terminal path below hides it again.
            sendToView(BaseView::showLoading);
            vsService.accountVerifyOtp(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<VerifyAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {}

                        @Override
                        public void onNext(VerifyAccountResponse response) {
                            // A null response skips the view update, and onComplete then clears
                            // the loading.
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (response.getStatus()) {
                                        if (params.containsKey("email")) {
                                            view.onVerifyOtpSuccess("email");
                                        } else {
                                            view.onVerifyOtpSuccess("phone");
                                        }
                                    } else {
                                        // Error code 20 is passed to the view through
                                        // onVerifyOtpFailed, together with the same email-or-phone
                                        // choice as the success branch. The return skips the log
                                        // and toast below. Any other failure gets no view
                                        // callback: it is only logged as JSON and shown as an
                                        // error toast carrying the server's message.
                                        if (response.getErrorCode() == 20) {
                                            if (params.containsKey("email")) {
                                                view.onVerifyOtpFailed(response.getErrorCode(), "email");
                                            } else {
                                                view.onVerifyOtpFailed(response.getErrorCode(), "phone");
                                            }
                                            return;
                                        }
                                        Log.i(TAG, "VERIFY OTP ERR::" + new Gson().toJson(response));
                                        // The toast is built from the SDK-wide context held by VS,
                                        // not from the view.
                                        CustomToast.showToast(VS.Companion.getInstance().getContext(),
                                                response.getMessage(), CustomToast.ERROR);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Shows the throwable's message first, then clears loading.
                            sendToView(view -> {
                                view.showError(e.getMessage());
                                view.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                            // On a normal response onNext has already called hideLoading, so the
                            // view receives it twice.
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            // This catch only sees exceptions thrown while building or subscribing the chain.
            // Network failures arrive in onError instead.
            Log.e(TAG, "ERR::" + e.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }
    
    /**
     * Fetches the current user's profile with no arguments. It caches parts of the profile in
     * preferences before handing the profile to the view.
     */
    public void getAccountDetail() {
        try {
            sendToView(BaseView::showLoading);
            vsService.getUserProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UserProfile>() {
                      @Override
                      public void onSubscribe(Disposable d) {

                      }

                      @Override
                      public void onNext(UserProfile userProfile) {
                        if (userProfile != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                // ServiceUtils.isSuccess decides success here, not a status flag
                                // on the response.
                                if (ServiceUtils.isSuccess(userProfile)) {
                                    PreferenceUtils prefs = VS.Companion.getInstance().getPref();
                                    // getData() is used without a null check, so this branch
                                    // expects a successful profile to carry data.
                                    boolean isSignUp = userProfile.getData().getIsSignUp();
                                    boolean isBillVerified = userProfile.getData().getIsBillVerified();
                                    // Both flags are stored as strings through String.valueOf. For
                                    // example, isSignUp true is saved as "true" under is_sign_up.
                                    prefs.saveString("is_sign_up", String.valueOf(isSignUp));
                                    prefs.saveString("is_bill_verified",
                                            String.valueOf(isBillVerified));
                                    // The profile is serialized with Gson and stored before the
                                    // view is notified. The stored copy therefore already exists
                                    // when onGetUserDetailSuccess runs.
                                    prefs.saveString("user_object", new Gson().toJson(userProfile));

                                    view.onGetUserDetailSuccess(userProfile);
                                } else {
                                        // On failure the view gets only the server's message text.
                                        view.onGetUserDetailFailed(userProfile.getMessage());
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
}
