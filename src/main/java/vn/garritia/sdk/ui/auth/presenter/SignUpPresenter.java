/*
 * Registers a new account by email and password and reports loading, success or error to a
 * SignUpView through sendToView. The request carries the terms and age acceptance flags and
 * AppsFlyer attribution data. It runs on the IO scheduler, and the response and error callbacks
 * run on the main thread, where handleResponse and handleError each hide loading before reporting.
 */
package vn.garritia.sdk.ui.auth.presenter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import vn.garritia.sdk.data.model.RegisterResponse;
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.SignUpView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.utils.Utils;

public class SignUpPresenter extends BasePresenter<SignUpView> {

    VSService vsService = ServiceUtils.createSgameService();

    public void signUp(String email, String password, String client_id,  boolean isChecked, boolean isAge) {
        // An empty email or password returns before loading is shown or anything is sent, so the
        // view gets no feedback; whitespace-only values pass this check.
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        RegisterRequest request  = new RegisterRequest();
        request.client_id = client_id;
        request.email = email;
        request.password = password;
        // A checked box sends the string "true"; an unchecked one sends an empty string rather
        // than "false".
        request.is_terms_accepted = isChecked ? "true" : "";
        request.is_18age_accepted = isAge ? "true" : "";
        request.appsflyer_source = Utils.getAppsFlyerData();

        try {

            sendToView(BaseView::showLoading);

            vsService.register(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<RegisterResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(RegisterResponse response) {
                            handleResponse(response);
                        }

                        @Override
                        public void onError(Throwable e) {
                            handleError(e);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });

        } catch (Exception e) {
            // Exceptions while building or subscribing hide loading and show the exception
            // message.
            sendToView(view -> {
                view.hideLoading();
                view.showError(e.getMessage());
            });
        }
    }

    private void handleError(Throwable e) {
        sendToView(view -> {
            view.hideLoading();
            view.showError(e.getMessage());
        });
    }

    /**
     * On success the new account's _id from the response data goes to onSignUpSuccess; otherwise
     * the server message is shown as an error.
     */
    private void handleResponse(RegisterResponse response) {
        sendToView(view -> {
            view.hideLoading();
            if (ServiceUtils.isSuccess(response)) {
                view.onSignUpSuccess(response.getData().get_id());
            } else {
                view.showError(response.getMessage());
            }
        });
    }
}
