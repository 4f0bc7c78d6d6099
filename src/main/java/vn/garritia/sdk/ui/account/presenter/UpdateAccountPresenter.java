/*
 * Drives the account-update screen by submitting edited account fields to the remote service and
 * reloading the user's profile. Each server reply becomes calls on the attached view. Both methods
 * follow the same order: show the loading indicator, run the request on an I/O thread, handle the
 * reply on the Android main thread, then hide the indicator once a reply or error arrives. A
 * successful profile load also writes the sign-up and billing flags, and the whole profile as
 * JSON, into the SDK's shared preferences.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Map;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UpdateAccountResponse;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.VSHelper;
import vn.garritia.sdk.ui.account.view.UpdateAccountView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class UpdateAccountPresenter extends BasePresenter<UpdateAccountView> {

    private final String TAG = "VIHUB";

    private final VSService vsService;

    public UpdateAccountPresenter() {
        // One service instance is created per presenter and reused by both requests.
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Of the params entries, "email" is read back for the success and error-code-20 branches, and
     * "password" only for error code 20.
     */
    public void updateAccount(Map<String, String> params) {
        try {
            // Loading is shown before the request starts, and the reply branches below must hide
            // it again because onComplete does nothing in this method.
            sendToView(BaseView::showLoading);
            // The network call runs on the I/O scheduler and every callback is delivered on the
            // main thread, which is why the handlers can touch the view and show toasts directly.
            vsService.updateAccount(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UpdateAccountResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(UpdateAccountResponse response) {
                            // A null reply produces no view call at all, so the indicator is then
                            // cleared only by onError.
                            if (response != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    String email = params.get("email");
                                    String password = params.get("password");
                                    Log.i(TAG, "UPDATE::" + new Gson().toJson(response));
                                    // Status is checked before any error code, so a successful
                                    // reply never reaches the code-specific branches even if it
                                    // carries a code.
                                    if (response.getStatus()) {
                                        // On success the view receives the email, an empty string
                                        // where the password would go, and true.
                                        view.saveAccountSuccess(email, "", true);
                                    } else if (response.getErrorCode() == 20) {
                                        // Error code 20 is the one case that hands both the
                                        // submitted email and the password back to the view,
                                        // together with the server message.
                                        view.saveAccountFailed(response.getMessage(), email, password);
                                    } else if(response.getErrorCode() == 2) {
                                        // Error code 2 passes only the server message to the view.
                                        view.saveAccountFailed(response.getMessage());
                                    } else {
                                        // Any other failure bypasses the view and shows the server
                                        // message as an error toast through the SDK-wide context.
                                        Context context = vn.garritia.sdk.VS.Companion.getInstance().getContext();
                                        CustomToast.showToast(context, response.getMessage(), CustomToast.ERROR);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e(TAG, "ERR::" + throwable.getMessage());
                            sendToView(view -> {
                                // Transport or parsing failures surface the throwable's message
                                // through the view's generic error display.
                                view.showError(throwable.getMessage());
                                view.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                        }
                    });
        } catch (Exception er) {
            // Only exceptions thrown while building or subscribing to the request land here;
            // failures of the request itself arrive in onError.
            Log.e(TAG, "ERR::" + er.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Loads the current user's profile and caches parts of it, and forces a logout when the server
     * reports an authorisation error.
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
                            // The profile is logged as JSON before the null check, so Gson writes
                            // the text null for a null reply.
                            Log.i(TAG, "UPDATE::" + new Gson().toJson(userProfile));
                            if (userProfile != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (ServiceUtils.isSuccess(userProfile)) {
                                        // The analytics library is given the server-side user id
                                        // so that later events are attributed to this account.
                                        AppsFlyerLib.getInstance().setCustomerUserId(userProfile.getData().get_id());
                                        PreferenceUtils pref = vn.garritia.sdk.VS.Companion.getInstance().getPref();
                                        boolean is_signUp = userProfile.getData().getIsSignUp();
                                        boolean is_bill_verified = userProfile.getData().getIsBillVerified();
                                        // Both flags are stored as the strings "true" or "false"
                                        // rather than as booleans, so readers must parse them
                                        // back.
                                        pref.saveString("is_sign_up", String.valueOf(is_signUp));
                                        pref.saveString("is_bill_verified", String.valueOf(is_bill_verified));
                                        // The full profile is also stored as JSON under
                                        // user_object, next to the two flags.
                                        pref.saveString("user_object", new Gson().toJson(userProfile));
                                        view.onGetUserDetailSuccess(userProfile);
                                    } else if (!userProfile.getStatus() && (userProfile.getErrorCode().intValue() == 401 || userProfile.getErrorCode().intValue() == 3)) {
                                        // A failed reply with error code 401 or 3 is handled as an
                                        // expired session: the unauthorized message appears as a
                                        // toast and the user is logged out, and the view gets no
                                        // callback.
                                        String msg = vn.garritia.sdk.VS.Companion.getStringResource(R.string.msg_err_unauthorized);
                                        Context context = vn.garritia.sdk.VS.Companion.getInstance().getContext();
                                        CustomToast.showToast(context, msg, CustomToast.ERROR);
                                        new VSHelper(context).handleLogout();
                                    } else {
                                        // Every other failure passes the server message to the
                                        // view.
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
                            // For a single reply, onNext has already hidden the indicator, and
                            // this call also covers a stream that completes without emitting.
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception er) {
            Log.e(TAG, "ERR::" + er.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }
}
