/*
 * Sends the profile, link and unlink requests for AccountLinkingHelper and reports each outcome as
 * a string event on CallbackEventBus. Each call subscribes on the io scheduler and observes on the
 * main thread, which the bus's setValue requires. getUserDetail stores the fetched profile in
 * preferences, where the helper's checks read it. linkSocial and unlinkSocial post a success event
 * and then notify the host's result listener; server failures with code 404 or 409 post
 * LinkAccountFailMain, other failures post LinkAccFailMain.
 */
package vn.garritia.sdk.helpers;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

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
import vn.garritia.sdk.ui.auth.utils.CallbackAuthManager;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class AccountLinkingHelperPresenter extends BasePresenter<AccountLinkingView> {

    private final String TAG = "VIHUB";
    private final VSService vsService;

    public AccountLinkingHelperPresenter() {
        // This one service instance is reused by all three requests.
        this.vsService = ServiceUtils.createSgameService();
    }

    public void getUserDetail() {
        try {
            sendToView(BaseView::showLoading);
            Observer<UserProfile> observer = new Observer<UserProfile>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(UserProfile r) {
                    // A null or unsuccessful response leaves the stored profile untouched and
                    // posts nothing from onNext.
                    final boolean hasResult = (r != null && ServiceUtils.isSuccess(r));
                    if (hasResult) {
                        String _id = r.getData().get_id();

                        // The server user id becomes the AppsFlyer customer user id.
                        AppsFlyerLib.getInstance().setCustomerUserId(_id);

                        PreferenceUtils pref = VS.Companion.getInstance().getPref();

                        boolean isCreateAccountSuccess = r.getData().getIsSignUp();
                        boolean isBillVerified = r.getData().getIsBillVerified();

                        // The flags are stored as the strings true or false, and the whole
                        // response is serialised as user_object.
                        pref.saveString("is_sign_up", String.valueOf(isCreateAccountSuccess));
                        pref.saveString("is_bill_verified", String.valueOf(isBillVerified));
                        pref.saveString("user_object", new Gson().toJson(r));
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // LinkAccFailMain makes the helper's observer dismiss its progress dialog and
                    // nothing more.
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }

                @Override
                public void onComplete() {
                    // Also posted on normal completion, so the progress dialog is dismissed once
                    // the request ends either way.
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }
            };
            vsService.getUserProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        } catch (Exception ex) {
            Log.e(TAG, "USER DETAIL ERR::" + ex.getMessage());
            CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
        }
    }


    public void linkSocial(String type, String token, String client_id) {
        CallbackAuthManager.getCallback();
        try {
            AccountLinkingRequest accountLinkingRequest = new AccountLinkingRequest();
            accountLinkingRequest.type = type;
            accountLinkingRequest.token = token;
            accountLinkingRequest.client_id = client_id;
            accountLinkingRequest.android_sdk = "androidSDK";
            sendToView(BaseView::showLoading);

            Observer<AccountLinkResponse> observer = new Observer<AccountLinkResponse>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(AccountLinkResponse r) {
                    // A null response posts no event.
                    if (r != null) {
                        if (r.getStatus()) {

                            // setValue delivers this to the forever observer synchronously, so the
                            // helper's toast and profile refresh start before the host listener
                            // below is called.
                            CallbackEventBus.post(EventBusEnum.LinkAccountSuccessMain.toString());

//                          --- RETURN CALLBACK ---
                            VS.Companion.getInstance().getHandleResultListener().onActionComplete(VS.REQUEST_LINK_ACCOUNT_SUCCESS, "SUCCESS", new Gson().toJson(r.getData()));

                        } else {

                            // A 404 or 409 gets LinkAccountFailMain, which shows the link error
                            // toast and refreshes the profile; any other code only dismisses the
                            // progress dialog.
                            if (r.getErrorCode() == 409 || r.getErrorCode() == 404) {
                                CallbackEventBus.post(EventBusEnum.LinkAccountFailMain.toString());
                            } else {
                                CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }

                @Override
                public void onComplete() {
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }
            };
            vsService.linkSocial(accountLinkingRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        } catch (Exception ex) {
            Log.e(TAG, "LINK SOCIAL ERR::" + ex.getMessage());
            CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
        }
    }

    public void unlinkSocial(String type) {
        try {
            sendToView(BaseView::showLoading);
            AccountUnlinkingRequest accountUnlinkingRequest = new AccountUnlinkingRequest();
            accountUnlinkingRequest.type = type;

            Observer<AccountUnlinkingResponse> observer = new Observer<AccountUnlinkingResponse>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(AccountUnlinkingResponse r) {
                    Log.i(TAG, "UNLINK RS::" + new Gson().toJson(r));

                    if (r != null) {
                        if (r.getStatus()) {

                            // As with linking, the helper reacts to this event before the host
                            // listener is called.
                            CallbackEventBus.post(EventBusEnum.UnlinkAccountSuccessMain.toString());

//                          --- RETURN CALLBACK ---
                            VS.Companion.getInstance().getHandleResultListener().onActionComplete(VS.REQUEST_UNLINK_ACCOUNT_SUCCESS, "SUCCESS", new Gson().toJson(r.getData()));

                        } else {

                            // Unlink failures reuse the link failure events, so a 404 or 409 here
                            // also shows the link error toast.
                            if (r.getErrorCode() == 409 || r.getErrorCode() == 404) {
                                CallbackEventBus.post(EventBusEnum.LinkAccountFailMain.toString());
                            } else {
                                CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                            }
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }

                @Override
                public void onComplete() {
                    CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
                }
            };
            vsService.unlinkSocial(accountUnlinkingRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
        } catch (Exception ex) {
            Log.e(TAG, "UNLINK SOCIAL ERR::" + ex.getMessage());
            CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());
        }
    }
}
