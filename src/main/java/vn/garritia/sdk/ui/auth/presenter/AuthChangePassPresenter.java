/*
 * Sends password-change and code-resend requests to the remote service and reports the results to
 * the view. Each method builds a string map of form fields and calls the service client created in
 * the constructor. The call runs on the io scheduler, and its callbacks arrive on the Android main
 * thread. Replies and errors reach the view through sendToView, and the loading indicator is
 * hidden along with the outcome.
 */
package vn.garritia.sdk.ui.auth.presenter;

import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import vn.garritia.sdk.data.model.ForgotPassResponse;
import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.AuthChangePassView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class AuthChangePassPresenter extends BasePresenter<AuthChangePassView> {
    /**
     * Service client used by both requests; it is set once in the constructor.
     */
    VSService vsService;

    public AuthChangePassPresenter() {
        vsService = ServiceUtils.createSgameService();
    }

    /**
     * Posts the email, the new password and the code. A reply whose getStatus is true goes to
     * onChangePassSuccess with the whole response. A false status or a transport error goes to
     * onChangePassFailed with the message text.
     */
    public void changePass(String email, String password, String code) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);
            params.put("password", password);
            params.put("code", code);

            vsService
                .authChangePass(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AuthChangePassResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull AuthChangePassResponse response) {
                        // A null reply is skipped, so the view gets no result callback from
                        // onNext.
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (response.getStatus()) {
                                    view.onChangePassSuccess(response);
                                } else {
                                    view.onChangePassFailed(response.getMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Transport errors are logged under the VIHUB tag and shown as a failure.
                        Log.e("VIHUB", "CALL API ERROR::" + e.toString());
                        sendToView(view -> {
                            view.hideLoading();
                            view.onChangePassFailed(e.getMessage());
                        });
                    }

                    @Override
                    public void onComplete() {
                        // Completion only prints to standard output; the view was already told in
                        // onNext.
                        System.out.println("CALL API SUCCESS");
                    }
                });
        } catch (java.lang.Exception e) {
            // Both catch and finally hide the loading indicator. The finally block runs as soon as
            // subscribe returns, which is before the reply is delivered on the main thread.
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }

    /**
     * Requests a new code by calling the forgot-password endpoint with only the email. When
     * ServiceUtils.isSuccess accepts the reply, the view gets onResendCodeSuccess. Otherwise the
     * text from getErrorMessage, or a transport error message, goes to showError.
     */
    public void resendCode(String email) {

        try {
            Map<String, String> params = new HashMap<>();
            params.put("email", email);

            vsService
                .forgotPassword(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ForgotPassResponse>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                    }

                    @Override
                    public void onNext(@NonNull ForgotPassResponse response) {
                        if (response != null) {
                            sendToView(view -> {
                                view.hideLoading();
                                if (ServiceUtils.isSuccess(response)) {
                                    view.onResendCodeSuccess();
                                } else {
                                    view.showError(response.getErrorMessage());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable error) {
                        // Here the error is shown before loading is hidden, the reverse of the
                        // order in onNext.
                        sendToView(view -> {
                            view.showError(error.getMessage());
                            view.hideLoading();
                        });
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        } catch (java.lang.Exception e) {
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }
}
