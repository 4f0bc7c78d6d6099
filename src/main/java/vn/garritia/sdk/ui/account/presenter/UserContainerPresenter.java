/*
 * Backs the user detail screen: loading the profile, asking whether the account has a password,
 * locking the account and uploading a new avatar. Every method shows the loading indicator, runs
 * its request on the I/O scheduler and handles the reply on the main thread. Server status and
 * error codes become view callbacks or toasts. Changing the avatar takes two requests in order:
 * uploadAvatar sends the file and, only after a successful upload, passes the returned path to
 * updateAvatar, which saves it on the profile. A successful profile load caches flags and profile
 * JSON in shared preferences, while an authorisation error logs the user out.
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

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Part;

import vn.garritia.sdk.R;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.BaseResponse;
import vn.garritia.sdk.data.model.account.UploadResponse;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.helpers.VSHelper;
import vn.garritia.sdk.ui.account.view.UserDetailView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class UserContainerPresenter extends BasePresenter<UserDetailView> {
    private final String TAG = "VIHUB";
    
    private final VSService vsService;

    public UserContainerPresenter() {
        // One service instance serves all five requests made by this presenter.
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Loads and caches the current user's profile; an expired session ends in a logout rather than
     * a view callback.
     */
    public void getUserDetail() {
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
                                    if (ServiceUtils.isSuccess(userProfile)) {
                                        // The analytics library is given the server-side user id
                                        // so later events are attributed to this account.
                                        AppsFlyerLib.getInstance().setCustomerUserId(userProfile.getData().get_id());
                                        PreferenceUtils pref = vn.garritia.sdk.VS.Companion.getInstance().getPref();
                                        boolean is_signUp = userProfile.getData().getIsSignUp();
                                        boolean is_bill_verified = userProfile.getData().getIsBillVerified();
                                        // Both flags are written as "true" or "false" strings, and
                                        // readers must parse them back.
                                        pref.saveString("is_sign_up", String.valueOf(is_signUp));
                                        pref.saveString("is_bill_verified", String.valueOf(is_bill_verified));
                                        // The full profile is stored as JSON under user_object,
                                        // alongside the two flags.
                                        pref.saveString("user_object", new Gson().toJson(userProfile));
                                        view.onGetUserDetailSuccess(userProfile);
                                    } else if (userProfile.getErrorCode() == 3 || userProfile.getErrorCode() == 401) {
                                        // Unlike the account-update presenter, this check for code
                                        // 3 or 401 does not also require a false status: any reply
                                        // that failed isSuccess and carries either code shows the
                                        // unauthorized toast and logs the user out.
                                        String msg = vn.garritia.sdk.VS.Companion.getStringResource(R.string.msg_err_unauthorized);
                                        Context context = vn.garritia.sdk.VS.Companion.getInstance().getContext();
                                        CustomToast.showToast(context, msg, CustomToast.ERROR);
                                        new VSHelper(context).handleLogout();
                                    } else {
                                        // All other failures call onGetUserDetailFailed without
                                        // passing the server message.
                                        view.onGetUserDetailFailed();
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
                            // Covers a stream that completes without emitting; after a normal
                            // reply the indicator is already hidden.
                            sendToView(BaseView::hideLoading);
                        }
                    });
        } catch (Exception e) {
            // A failure while building or subscribing to the request both clears the indicator and
            // shows the exception message.
            sendToView(view -> {
                view.hideLoading();
                view.showError(e.getMessage());
            });
        }
    }

    /**
     * Asks the server, through the checkBlockAccount call, whether the account has a password, and
     * reports the answer to the view as a boolean.
     */
    public void checkHasPass() {
        try {
            sendToView(BaseView::showLoading);
            vsService.checkBlockAccount()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {
                            if (baseResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    // A reply that fails isSuccess only hides the indicator and
                                    // makes no other view call.
                                    if(ServiceUtils.isSuccess(baseResponse)) {
                                        // The data field is compared through its string form: a
                                        // Boolean true or the string "true" both give true, while
                                        // anything else, such as "1" or false, gives false.
                                        view.checkHasPassSuccess(baseResponse.getData().toString().equals("true"));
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

                        }
                    });
        } catch (Exception er) {
            Log.e(TAG, "ERR::" + er.getMessage());
        } finally {
            // This runs as soon as subscribe returns, not when the reply arrives, since the
            // request executes on the I/O scheduler.
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Locks the account with params and maps the reply to one of three outcomes: success, a
     * server-worded error for code 15, or a local fallback message.
     */
    public void lockAccount(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.blockAccount(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {
                            if (baseResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if(ServiceUtils.isSuccess(baseResponse)) {
                                        view.lockAccountSuccess();
                                    } else if (baseResponse.getErrorCode() == 15) {
                                        // Error code 15 shows the server's own message.
                                        view.showError(baseResponse.getMessage());
                                    } else {
                                        // Every other failure shows the SDK's localized
                                        // lock-failed string instead of the server text.
                                        view.showError(vn.garritia.sdk.VS.Companion.getInstance().getContext().getString(R.string.msg_lock_account_failed));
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

                        }
                    });
        } catch (Exception er) {
            Log.e(TAG, "ERR::" + er.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Performs the first step of an avatar change by uploading the file part, then on success
     * starts updateAvatar with the stored path.
     */
    public void uploadAvatar(@Part MultipartBody.Part file) {
        try {
            sendToView(BaseView::showLoading);
            vsService.uploadFile(file)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UploadResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(UploadResponse uploadResponse) {
                            if (uploadResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    if (ServiceUtils.isSuccess(uploadResponse)) {
                                        // The uploaded path becomes the only entry of a new map: a
                                        // returned path P gives {avatar=P}, which updateAvatar
                                        // sends as a profile update.
                                        Map<String, String> params = new HashMap<>();
                                        params.put("avatar", uploadResponse.getData().getUploadedPath());
                                        // updateAvatar shows the loading indicator again, so the
                                        // hideLoading above clears it only briefly between the two
                                        // requests.
                                        updateAvatar(params);
                                    } else {
                                        Context context = vn.garritia.sdk.VS.Companion.getInstance().getContext();
                                        // A failed upload stops here with an error toast carrying
                                        // the server message, and no profile update is sent.
                                        CustomToast.showToast(context, uploadResponse.getMessage(), CustomToast.ERROR);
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

                        }
                    });
        } catch (Exception er) {
            // Failures while building or subscribing show the exception message, then clear the
            // indicator as a separate view call.
            sendToView(view -> view.showError(er.getMessage()));
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Sends params to the optional-profile update endpoint; when reached from uploadAvatar, the
     * map holds just the avatar path.
     */
    public void updateAvatar(Map<String, String> params) {
        try {
            sendToView(BaseView::showLoading);
            vsService.updateOptionalProfile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {
                            if (baseResponse != null) {
                                sendToView(view -> {
                                    view.hideLoading();
                                    // Success is confirmed with a toast built from the SDK
                                    // context, and the view itself receives no success callback.
                                    Context mContext = vn.garritia.sdk.VS.Companion.getInstance().getContext();
                                    if (ServiceUtils.isSuccess(baseResponse)) {
                                        CustomToast.showToast(mContext, mContext.getString(R.string.err_upload_avatar_scc), CustomToast.SUCCESS);
                                    } else {
                                        // A rejected update shows the server message through the
                                        // view.
                                        view.showError(baseResponse.getMessage());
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

                        }
                    });
        } catch (Exception er) {
            // Build or subscribe failures show the exception message and then hide the indicator.
            sendToView(view -> view.showError(er.getMessage()));
            sendToView(BaseView::hideLoading);
        }
    }
}
