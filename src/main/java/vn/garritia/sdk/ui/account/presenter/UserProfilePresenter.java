/*
 * Presenter for the account profile screen that sends profile requests through a VSService built
 * once in the constructor and reports results to the attached UserProfileView. Each request runs
 * on the RxJava io scheduler and is observed on the Android main thread, and every view call goes
 * through sendToView. A successful avatar upload passes its stored path to updateAvatar, which
 * makes a second request. Fetching the profile also saves sign-up and bill-verification flags and
 * the whole response as JSON in preferences, and a successful save posts an edit event on the
 * default EventBus.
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

import org.greenrobot.eventbus.EventBus;

import retrofit2.http.Part;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.local.PreferenceUtils;
import vn.garritia.sdk.data.model.BaseResponse;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.model.account.UploadResponse;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.UserProfileView;
import vn.garritia.sdk.ui.base.BasePresenter;
import vn.garritia.sdk.ui.base.BaseView;
import vn.garritia.sdk.ui.widget.CustomToast;

public class UserProfilePresenter extends BasePresenter<UserProfileView> {

  /**
   * Shared by all four request methods; created by ServiceUtils.createSgameService in the
   * constructor and never reassigned.
   */
  private final VSService vsService;

  public UserProfilePresenter() {
    vsService = ServiceUtils.createSgameService();
  }

  /**
   * Sends the edited fields as a map in one request; the same map goes back to the view when the
   * server asks for OTP confirmation, so the view receives exactly the values that were submitted.
   */
  public void onSaveUser(Map<String, String> user) {
    try {
      sendToView(BaseView::showLoading);
      vsService.updateProfile(user)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BaseUpdateResponse>() {
          @Override
          public void onSubscribe(Disposable disposable) {
          }

          @Override
          public void onNext(BaseUpdateResponse responseObj) {
            if (responseObj != null) {
              sendToView(view -> {
                view.hideLoading();
                // Success is decided by ServiceUtils.isSuccess on the body; a body that fails that
                // check is routed by its error code below.
                if (ServiceUtils.isSuccess(responseObj)) {
                  view.onSaveProfileSuccess();
                  // Posted with false after a successful save so that EventBus subscribers to
                  // EventBusEditEvent are notified.
                  EventBus.getDefault().post(new EventBusEditEvent(false));
                } else {
                  // Code 409 shows the server message as a general error, code 20 sends the
                  // submitted map to onVerifyOtp, and any other code goes to onSaveProfileFailed
                  // with the message.
                  if (responseObj.getErrorCode() == 409) {
                    view.showError(responseObj.getMessage());
                  } else if (responseObj.getErrorCode() == 20) {
                    // Phone change needs OTP confirmation
                    view.onVerifyOtp(user);
                  } else {
                    view.onSaveProfileFailed(responseObj.getMessage());
                  }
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
    } catch (Exception ex) {
      // Only exceptions thrown while building or subscribing to the chain land here; failures of
      // the request itself arrive in onError.
      Log.i("ERROR", "ERR::" + ex.getMessage());
    } finally {
      sendToView(BaseView::hideLoading);
    }
  }

  /**
   * Loads the current user's profile; on success the data is cached in preferences before the view
   * is told, so code reading those keys sees fresh values by the time onGetUserDetailSuccess runs.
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
          public void onNext(UserProfile responseModel) {
            if (responseModel != null) {

              sendToView(view -> {
                view.hideLoading();
                if (ServiceUtils.isSuccess(responseModel)) {
                  // Tags AppsFlyer events with the user id from the profile data.
                  AppsFlyerLib.getInstance().setCustomerUserId(responseModel.getData().get_id());
                  PreferenceUtils pref = VS.Companion.getInstance().getPref();
                  boolean isSignUp = responseModel.getData().getIsSignUp();
                  boolean isBillVerfied = responseModel.getData().getIsBillVerified();
                  // The booleans are stored as the strings "true" or "false" under is_sign_up and
                  // is_bill_verified.
                  pref.saveString("is_sign_up", String.valueOf(isSignUp));
                  pref.saveString("is_bill_verified", String.valueOf(isBillVerfied));
                  // The full response, including its status fields, is serialized with a new Gson
                  // instance under user_object.
                  pref.saveString("user_object", new Gson().toJson(responseModel));
                  view.onGetUserDetailSuccess(responseModel);
                } else {
                  // Failure passes only the numeric error code, unlike the save path, which passes
                  // the message.
                  view.onGetUserDetailFailed(responseModel.getErrorCode());
                }
              });

            }
          }

          @Override
          public void onError(Throwable throwable) {
            sendToView(view ->
            {
              view.showError(throwable.getMessage());
              view.hideLoading();
            });
          }


          @Override
          public void onComplete() {
            // Hides loading when the stream finishes, which also covers a null response that
            // skipped the onNext branch.
            sendToView(BaseView::hideLoading);
          }
        });
    } catch (Exception ignore) {
      sendToView(BaseView::hideLoading);
    }
  }

  /**
   * Uploads the image part first; the profile avatar is changed only if that upload succeeds,
   * through updateAvatar with the returned path.
   */
  public void uploadAvatar(@Part MultipartBody.Part image) {
    try {
      sendToView(BaseView::showLoading);
      vsService.uploadFile(image)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<UploadResponse>() {
          @Override
          public void onSubscribe(Disposable d) {
          }

          @Override
          public void onNext(UploadResponse responseObj) {
            if (responseObj != null) {
              sendToView(view -> {
                view.hideLoading();
                if (ServiceUtils.isSuccess(responseObj)) {
                  // The body for updateOptionalProfile holds the single key avatar, set to the
                  // path the server reported for the upload.
                  Map<String, String> bodyModel = new HashMap<>();
                  bodyModel.put("avatar", responseObj.getData().getUploadedPath());
                  updateAvatar(bodyModel);
                } else {
                  // Upload failures show an error toast with the server message directly, not
                  // through the view.
                  CustomToast.showToast(VS.Companion.getInstance().getContext(), responseObj.getMessage(), CustomToast.ERROR);
                }
              });
            }
          }

          @Override
          public void onError(Throwable throwable) {
            sendToView(view ->
            {
              view.showError(throwable.getMessage());
              view.hideLoading();
            });
          }

          @Override
          public void onComplete() {
          }
        });
    } catch (Exception ex) {
      // Setup failures are logged, shown on the view as an error, and then loading is hidden.
      Log.e("VIHUB", "ERR::" + ex.getMessage());
      sendToView(view ->
        view.showError(ex.getMessage())
      );
      sendToView(BaseView::hideLoading);
    }
  }

  /**
   * Sends a partial profile update with whatever fields the map holds; uploadAvatar calls it with
   * only the avatar key.
   */
  public void updateAvatar(Map<String, String> data) {
    try {
      sendToView(BaseView::showLoading);
      vsService.updateOptionalProfile(data)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<BaseResponse>() {
          @Override
          public void onSubscribe(Disposable d) {
          }

          @Override
          public void onNext(BaseResponse responseObj) {
            if (responseObj != null) {
              sendToView(view -> {
                view.hideLoading();
                final Context context = VS.Companion.getInstance().getContext();
                if (ServiceUtils.isSuccess(responseObj)) {
                  // Success shows a toast with the err_upload_avatar_scc string instead of calling
                  // the view.
                  CustomToast.showToast(context, context.getString(R.string.err_upload_avatar_scc), CustomToast.SUCCESS);
                } else {
                  view.showError(responseObj.getMessage());
                }
              });
            }
          }

          @Override
          public void onError(Throwable throwable) {
            sendToView(view ->
            {
              view.showError(throwable.getMessage());
              view.hideLoading();
            });
          }

          @Override
          public void onComplete() {
          }
        });
    } catch (Exception ex) {
      sendToView(view ->
        view.showError(ex.getMessage())
      );
      sendToView(BaseView::hideLoading);
    }
  }
}
