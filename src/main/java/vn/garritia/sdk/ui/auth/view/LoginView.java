package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

/**
 * Login outcomes. The failure overloads add either an unlock time or a code and uuid.
 */
public interface LoginView extends BaseView {

    void onLoginSuccess(String username, String password, long loginId, long userId);

    void onLoginFailed(String error);

    void onLoginFailed(String error, Long unlockTime);

    void onLoginFailed(String message, String code, String uuid);
}
