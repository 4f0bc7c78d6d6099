package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

/**
 * Login outcomes. The failure overloads add either a state code or an email and password.
 */
public interface LoginView extends BaseView {

    void onLoginSuccess(String accessToken, String refreshToken, long expiresIn, long refreshExpiresIn);

    void onLoginFailed(String error);

    void onLoginFailed(String error, Long stateCode);

    void onLoginFailed(String message, String email, String password);
}
