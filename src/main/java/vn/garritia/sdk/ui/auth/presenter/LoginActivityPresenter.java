/*
 * Requests the user profile and reports to the view whether it succeeded, together with token data
 * from preferences. On success it saves the sign-up and bill-verified flags as strings and then
 * calls onTokenValidateResult with true. On failure it calls onTokenValidateResult with false, a
 * null profile and a zero lifetime.
 */
package vn.garritia.sdk.ui.auth.presenter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.LoginActivityView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class LoginActivityPresenter extends BasePresenter<LoginActivityView> {
    VSService vsService;

    public LoginActivityPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * The accessToken argument is not sent with the request; it is only passed back to the view in
     * both outcomes. Loading is shown first and hidden in onNext, onError and onComplete. Unlike
     * the other presenters, this method has no try block.
     */
    public void checkAccessToken(String accessToken) {

        sendToView(BaseView::showLoading);
        vsService
                .getUserProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserProfile>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull UserProfile response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                PreferenceUtils preferenceUtils = VS.Companion.getInstance().getPref();
                                // refresh_token is read from preferences and returned on both
                                // success and failure; on success so is expires_in.
                                String refresh_token = preferenceUtils.getString("refresh_token");
                                if (ServiceUtils.isSuccess(response)) {
                                    // The flags are stored as "true" or "false" strings under
                                    // is_sign_up and is_bill_verified before the view is told.
                                    boolean is_sign_up = response.getData().getIsSignUp();
                                    boolean is_bill_verified = response.getData().getIsBillVerified();
                                    preferenceUtils.saveString("is_sign_up", String.valueOf(is_sign_up));
                                    preferenceUtils.saveString("is_bill_verified", String.valueOf(is_bill_verified));
                                    // expires_in is parsed from its stored string, with "0" as the
                                    // default. For example, a stored "3600" becomes 3600 and a
                                    // missing key gives 0.
                                    view.onTokenValidateResult(true, accessToken, response, refresh_token, Long.parseLong(preferenceUtils.getString("expires_in", "0")));
                                } else {
                                    view.onTokenValidateResult(false, accessToken, null, refresh_token, 0);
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
                        // Loading is hidden again on completion, after onNext has already hidden
                        // it.
                        sendToView(BaseView::hideLoading);
                    }
                });
    }
}
