/*
 * Asks the remote service to unlock an account by email and reports the outcome to the view. The
 * request runs on the io scheduler, and its result and error callbacks run on the Android main
 * thread. Those callbacks hide the loading indicator through sendToView before reporting.
 */
package vn.garritia.sdk.ui.auth.presenter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.AuthUnlockAccView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class AuthUnlockAccPresenter extends BasePresenter<AuthUnlockAccView> {
    /**
     * Client created once in the constructor and used by unlockAcc.
     */
    VSService vsService;

    public AuthUnlockAccPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Sends only the email. When ServiceUtils.isSuccess accepts the reply, the same email the
     * caller passed is handed to onUnlockAccSuccess. Otherwise the reply message goes to
     * onUnlockAccFailed.
     */
    public void unlockAcc(String email) {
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
                        // A null reply is ignored, so no result callback fires.
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onUnlockAccSuccess(email);
                                } else {
                                    view.onUnlockAccFailed(response.getMessage());
                                }
                            });
                        }
                    }

                    // Transport errors are shown as a failure.
                    @Override
                    public void onError(@NonNull Throwable e) {
                        sendToView(view -> {
                            view.hideLoading();
                            view.onUnlockAccFailed(e.getMessage());
                        });
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        } catch (java.lang.Exception e) {
            // Loading is hidden here on a setup exception and again in finally. The finally block
            // runs once subscribe returns, not when the reply comes.
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }
}
