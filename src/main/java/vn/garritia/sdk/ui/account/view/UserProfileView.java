/*
 * View callbacks for saving a profile, with failure given as a string code, loading user details,
 * with an int code on failure, and an OTP verification request with a token map.
 */
package vn.garritia.sdk.ui.account.view;

import java.util.Map;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface UserProfileView extends BaseView {
    void onSaveProfileSuccess();
    void onSaveProfileFailed(String errCode);
    void onGetUserDetailSuccess(UserProfile profile);
    void onGetUserDetailFailed(int errCode);
    void onVerifyOtp(Map<String, String> dataTokenOtpMap);
}
