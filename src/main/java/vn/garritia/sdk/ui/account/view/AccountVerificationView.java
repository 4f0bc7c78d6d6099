/*
 * View callbacks for OTP verification results, each tagged with a type string, and for user detail
 * loads succeeding or failing.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface AccountVerificationView extends BaseView {
    void onVerifyOtpSuccess(String type);
    void onVerifyOtpFailed(int errCode, String type);
    void onGetUserDetailSuccess(UserProfile profile);
    void onGetUserDetailFailed(String message);
}
