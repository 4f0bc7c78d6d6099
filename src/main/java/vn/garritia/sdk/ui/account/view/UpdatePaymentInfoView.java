/*
 * View callbacks for saving payment info with service parameters, requesting OTP verification with
 * a token map, and reporting user detail load results.
 */
package vn.garritia.sdk.ui.account.view;

import java.util.Map;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface UpdatePaymentInfoView extends BaseView {
    void onSaveInfoSuccess(Map<String, String> serviceParams);

    void onVerifyOtp(Map<String, String> dataTokenOtpMap);

    void onGetUserDetailSuccess(UserProfile profile);

    void onGetUserDetailFailed(String message);
}
