/*
 * Checks a password against the server for the account-verification screen. checkPassword sends it
 * in a CheckPassRequest on the io scheduler and reports on the main thread through the attached
 * AccountPasswordVerifyView. It never shows loading itself but hides it on every outcome.
 */
package vn.garritia.sdk.ui.account.presenter;

import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import vn.garritia.sdk.data.model.account.CheckPassRequest;
import vn.garritia.sdk.data.model.account.CheckPassResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.AccountPasswordVerifyView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class AccountPasswordVerifyPresenter extends BasePresenter<AccountPasswordVerifyView> {
    private final String TAG = "VIHUB";
    private final VSService vsService;

    public AccountPasswordVerifyPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * The result is decided on two levels. A false status means the request itself failed, so its
     * message is shown. A true status with data true calls checkPasswordSuccess, and with data
     * false calls checkPasswordFail. A null response skips the view, leaving onComplete to hide
     * loading.
     */
    public void checkPassword(String password) {
        try {
            CheckPassRequest checkPassRequest = new CheckPassRequest();
            checkPassRequest.password = password;
            vsService.checkPassword(checkPassRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<CheckPassResponse>() {
                @Override
                public void onSubscribe(@NonNull Disposable d) {
                }

                @Override
                public void onNext(@NonNull CheckPassResponse checkPassResponse) {
                    if (checkPassResponse != null) {
                        sendToView(accountVerView -> {
                            accountVerView.hideLoading();
                            if (checkPassResponse.getStatus()) {
                                if (checkPassResponse.getData()) {
                                    accountVerView.checkPasswordSuccess();
                                } else {
                                    accountVerView.checkPasswordFail();
                                }
                            } else {
                                accountVerView.showError(checkPassResponse.getMessage());
                            }
                        });
                    }
                }

                // Network or parse failures show the throwable's message, then hide loading.
                @Override
                public void onError(@NonNull Throwable e) {
                    sendToView(accountVerView -> {
                        accountVerView.showError(e.getMessage());
                        accountVerView.hideLoading();
                    });
                }

                @Override
                public void onComplete() {
                    sendToView(BaseView::hideLoading);
                }
            });

        } catch (Exception e) {
            // Only errors thrown while building or subscribing arrive here; they are logged and
            // loading is hidden, with no message shown to the view.
            Log.e(TAG, "CHECK PASS ERR::" + e.getMessage());
            sendToView(BaseView::hideLoading);
        }
    }

}
