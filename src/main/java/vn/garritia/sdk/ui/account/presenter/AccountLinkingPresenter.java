/*
 * Drives the account-linking screen against the service built by ServiceUtils.createSgameService:
 * it fetches the user profile, links a social login using a provider token and client id, and
 * unlinks a provider by type. Each request runs on the RxJava io scheduler and delivers its result
 * on the Android main thread. Profile and unlink results reach the attached AccountLinkingView
 * through sendToView. Link results go out through CallbackEventBus, the host's result listener and
 * a one-shot AuthContainerListener taken from CallbackAuthManager. A successful profile fetch
 * caches the whole profile as JSON under "user_object", which UserContainerFragment reads back to
 * render without a network call.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.AccountLinkResponse;
import vn.garritia.sdk.data.model.account.AccountLinkingRequest;
import vn.garritia.sdk.data.model.account.AccountUnlinkingRequest;
import vn.garritia.sdk.data.model.account.AccountUnlinkingResponse;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.ui.account.view.AccountLinkingView;
import vn.garritia.sdk.ui.auth.listener.AuthContainerListener;
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class AccountLinkingPresenter extends BasePresenter<AccountLinkingView> {
    private final String TAG = "VIHUB";
    /**
     * One service instance per presenter, built in the constructor and shared by all three
     * requests.
     */
    private final VSService vsService;

    public AccountLinkingPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Shows loading, then handles the response. On a success it sets the AppsFlyer customer user
     * id, stores the sign-up and bill-verified flags and the profile JSON, and calls
     * onGetUserDetailSuccess. A non-success response shows the server message instead. Loading is
     * hidden in onNext, onError and onComplete, so a normal run hides it twice. A null response
     * skips the view update, and onComplete then hides the loading.
     */
    public void getUserDetail() {
        try {
            sendToView(BaseView::showLoading);
            vsService.getUserProfile()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UserProfile>() {
                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull UserProfile data) {
                            if (data != null) {
                                sendToView(userDetailView -> {
                                    userDetailView.hideLoading();
                                    if (ServiceUtils.isSuccess(data)) {
                                        String userId = data.getData().get_id();
                                        AppsFlyerLib.getInstance().setCustomerUserId(userId);
                                        PreferenceUtils sdkPref = VS.Companion.getInstance().getPref();
                                        boolean isSignUp = data.getData().getIsSignUp();
                                        boolean isBillVerified = data.getData().getIsBillVerified();

                                        // String.valueOf stores the flags as the strings "true" or
                                        // "false", so readers must compare strings, not booleans.
                                        sdkPref.saveString("is_sign_up", String.valueOf(isSignUp));
                                        sdkPref.saveString("is_bill_verified", String.valueOf(isBillVerified));

                                        // The whole response is serialised, not just its data
                                        // block, because UserContainerFragment parses it back as a
                                        // UserProfile.
                                        sdkPref.saveString("user_object", new Gson().toJson(data));
                                        userDetailView.onGetUserDetailSuccess(data);
                                    } else {
                                        userDetailView.showError(data.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            sendToView(userDetailView -> {
                                userDetailView.showError(e.getMessage());
                                userDetailView.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            // Only errors thrown while building or subscribing land here; failures during the
            // request go to onError instead.
            sendToView(BaseView::hideLoading);
        }
    }


    /**
     * Reads the auth callback once, at the start, so a callback registered after this call is
     * never used. No loading is shown and the view is never called. Status true posts
     * HandleLinkAccSuccess and reports REQUEST_LINK_ACCOUNT_SUCCESS with the response data as
     * JSON. Error code 409 shows a toast, posts LinkAccountFail and passes "Fail" to the
     * callback's onSuccess. Any other failure passes the server message instead. Every path that
     * uses the callback clears it afterwards.
     */
    public void linkSocial(String type, String token, String client_id) {
        AuthContainerListener authCallback = CallbackAuthManager.getCallback();
        try {
            AccountLinkingRequest accountLinkingRequest = new AccountLinkingRequest();
            accountLinkingRequest.type = type;
            accountLinkingRequest.token = token;
            accountLinkingRequest.client_id = client_id;
            // The android_sdk field is always the fixed string "androidSDK", whatever the other
            // arguments are.
            accountLinkingRequest.android_sdk = "androidSDK";

            vsService.linkSocial(accountLinkingRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<AccountLinkResponse>() {

                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull AccountLinkResponse data) {
                    if (data != null) {
                        if (data.getStatus()) {
                            CallbackEventBus.post(EventBusEnum.HandleLinkAccSuccess.toString());
                            VS.Companion.getInstance().getHandleResultListener().onActionComplete(VS.REQUEST_LINK_ACCOUNT_SUCCESS, "SUCCESS", new Gson().toJson(data.getData()));
                        } else {

                            // 409 is checked first and returns, so the generic failure branch
                            // below never runs for it, and the server message is not forwarded.
                            if (data.getErrorCode() == 409) {
                                CustomToast.showToast(VS.Companion.getInstance().getContext(), VS.Companion.getStringResource(R.string.msg_account_link_err), CustomToast.ERROR);
                                CallbackEventBus.post(EventBusEnum.LinkAccountFail.toString());
                                if (authCallback != null) {
                                    authCallback.onSuccess("Fail");
                                    CallbackAuthManager.clearCallback();
                                }
                                return;
                            }


                            // On this path LinkAccountFail is posted only when a callback exists.
                            // The 409, onError and catch paths post it regardless.
                            if (authCallback != null) {
                                authCallback.onSuccess(data.getMessage());
                                CallbackAuthManager.clearCallback();
                                CallbackEventBus.post(EventBusEnum.LinkAccountFail.toString());
                            }
                        }
                    }
                }

                // Transport or parse failures post LinkAccountFail and send "Fail" to the
                // callback, with no toast.
                @Override
                public void onError(@NonNull Throwable e) {
                    CallbackEventBus.post(EventBusEnum.LinkAccountFail.toString());
                    if (authCallback != null) {
                        authCallback.onSuccess("Fail");
                        CallbackAuthManager.clearCallback();
                    }
                }

                @Override
                public void onComplete() {
                }
            });
        } catch (Exception e) {
            // Failures while building or subscribing are treated like onError: logged,
            // LinkAccountFail posted, and "Fail" sent to the callback if one exists.
            Log.e(TAG, "LINK SOCIAL ERR::" + e.getMessage());
            CallbackEventBus.post(EventBusEnum.LinkAccountFail.toString());

            if (authCallback != null) {
                authCallback.onSuccess("Fail");
                CallbackAuthManager.clearCallback();
            }
        }
    }



    /**
     * Sends only the provider type. On a success status it calls onUnlinkSocialSuccess before
     * reporting REQUEST_UNLINK_ACCOUNT_SUCCESS with the response data as JSON; otherwise it shows
     * the server message.
     */
    public void unlinkSocial(String type) {
        try {
            sendToView(BaseView::showLoading);
            AccountUnlinkingRequest accountUnlinkingRequest = new AccountUnlinkingRequest();
            accountUnlinkingRequest.type = type;

            vsService.unlinkSocial(accountUnlinkingRequest)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<AccountUnlinkingResponse>() {

                        @Override
                        public void onSubscribe(@NonNull Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull AccountUnlinkingResponse accountUnlinkingResponse) {
                            if (accountUnlinkingResponse != null) {
                                sendToView(linkingView -> {
                                    linkingView.hideLoading();
                                    // Loading is hidden before the branch, so both the success and
                                    // the error path start with the indicator gone.
                                    if (accountUnlinkingResponse.getStatus()) {
                                        linkingView.onUnlinkSocialSuccess();
                                        VS.HandleResultListener resultListener = VS.Companion.getInstance().getHandleResultListener();
                                        resultListener.onActionComplete(VS.REQUEST_UNLINK_ACCOUNT_SUCCESS, "SUCCESS", new Gson().toJson(accountUnlinkingResponse.getData()));
                                    } else {
                                        linkingView.showError(accountUnlinkingResponse.getMessage());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            sendToView(linkingView -> {
                                linkingView.showError(e.getMessage());
                                linkingView.hideLoading();
                            });
                        }

                        @Override
                        public void onComplete() {
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "UNLINK SOCIAL ERR::" + e.getMessage());
        }
    }

}
