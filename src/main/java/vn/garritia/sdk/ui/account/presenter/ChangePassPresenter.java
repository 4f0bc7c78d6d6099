/*
 * Sends a password change for ChangePassView. It packs the old and new password into a request
 * body, calls the service on the io scheduler and reports the result on the main thread. The view
 * gets either onChangePassSuccess or the server's message. Loading is shown first and hidden by
 * onNext, onError or the catch block, never by onComplete.
 */
package vn.garritia.sdk.ui.account.presenter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.ChangePassView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class ChangePassPresenter extends BasePresenter<ChangePassView> {
    private final VSService vsService;

    public ChangePassPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Both values go into the body under the fixed keys old_password and new_password. They are
     * passed exactly as given, so null or empty strings reach the service unchanged.
     */
    public void onChangePass(String oldPw, String newPw) {
        try {
            sendToView(BaseView::showLoading);
            Map<String, String> body = new HashMap<>();
            body.put("old_password", oldPw);
            body.put("new_password", newPw);

            vsService.changePassword(body)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseUpdateResponse>() {
                       @Override
                       public void onSubscribe(Disposable d) {

                       }

                       @Override
                       public void onNext(BaseUpdateResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                // Success is judged by ServiceUtils.isSuccess. Any other response
                                // hands its message to onChangePassFailed.
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onChangePassSuccess();
                                } else {
                                    view.onChangePassFailed(response.getMessage());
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

                       // Nothing happens on completion, so loading is cleared only by onNext or
                       // onError.
                       @Override
                       public void onComplete() {

                       }
                    });
        } catch (Exception e) {
        // Catches exceptions thrown while building or subscribing the call. It hides the loading
        // without logging.
        sendToView(BaseView::hideLoading);
        }
    }
}
