package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface UpdateAccountView extends BaseView {
    void saveAccountSuccess(String email, String fullName, boolean isUpdatePassword);

    void verifyAccountSuccess();

    /**
     * This overload carries the server message with the submitted email and password. The next one
     * carries only a message.
     */
    void saveAccountFailed(String message, String email, String password);
    void saveAccountFailed(String message);
    void onGetUserDetailSuccess(UserProfile userProfile);

    void onGetUserDetailFailed(String message);
}
