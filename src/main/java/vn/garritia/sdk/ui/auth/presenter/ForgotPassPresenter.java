/*
 * Starts a password reset by posting the email and username to the forgot-password endpoint, and
 * reports the outcome to the view. The call runs on the io scheduler with results on the Android
 * main thread. There, the view callback hides loading and then calls onForgotPassSuccess or
 * onForgotPassFailed.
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
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.ForgotPassView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;

public class ForgotPassPresenter extends BasePresenter<ForgotPassView> {
    /**
     * Client built once in the constructor.
     */
    VSService vsService;

    public ForgotPassPresenter(){
        vsService= ServiceUtils.createSgameService();
    }
    /**
     * Sends both email and username as form fields. Failure text comes from getErrorMessage (or
     * the transport error) and goes to onForgotPassFailed.
     */
    public void forgotPass(String email,String username) {

        // HashMap accepts null values, so a null email or username is put into the map as is.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("email",email);
            params.put("username",username);

            vsService
                    .forgotPassword(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<ForgotPassResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(@NonNull ForgotPassResponse response) {
                            // Success is decided by ServiceUtils.isSuccess, not by a status flag
                            // on the reply.
                            if (response != null) {
                                sendToView(view ->{
                                    view.hideLoading();
                                    if(ServiceUtils.isSuccess(response)){
                                        view.onForgotPassSuccess();
                                    }else{
                                        view.onForgotPassFailed(response.getErrorMessage());
                                    }
                                });
                            } else {
                                // A null reply is only logged; the view receives no result
                                // callback from this path.
                                Log.e("VIHUB", "playNowResponse is null");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Transport errors are logged under the VIHUB tag and shown as a
                            // failure.
                            Log.e("VIHUB", "CALL API ERROR::" + e.toString());
                            sendToView(view -> {
                                view.hideLoading();
                                view.onForgotPassFailed(e.getMessage());
                            });
                        }

                        @Override
                        public void onComplete() {
                            // Completion only prints to standard output; results were already
                            // delivered in onNext.
                            System.out.println("CALL API SUCCESS");
                        }
                    });
        } catch (java.lang.Exception e) {
            // A setup exception hides loading here and again in finally. The finally block runs
            // when subscribe returns, ahead of the reply on the main thread.
            sendToView(BaseView::hideLoading);
        } finally {
            sendToView(BaseView::hideLoading);
        }
    }
}
