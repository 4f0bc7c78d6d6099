/*
 * View callbacks for loading user details, with failure reported bare or with an error code, plus
 * password-presence checks and account locking.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface UserDetailView extends BaseView {
    void onGetUserDetailSuccess(UserProfile profile);
    void onGetUserDetailFailed();
    void onGetUserDetailFailed(int errCode);
    void checkHasPassSuccess(Boolean isSuccess);
    void lockAccountSuccess();
}
