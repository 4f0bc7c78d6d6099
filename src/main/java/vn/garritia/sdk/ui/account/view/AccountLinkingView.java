/*
 * View callbacks for successful social linking and unlinking, and for a loaded user profile.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface AccountLinkingView extends BaseView {
    void onLinkSocialSuccess();
    void onUnlinkSocialSuccess();
    void onGetUserDetailSuccess(UserProfile profile);
}
