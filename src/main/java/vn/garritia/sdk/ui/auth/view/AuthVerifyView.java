/*
 * Callbacks for the verification screen. onVerifySuccess is overloaded with and without a
 * change-password response, and a login success delivers tokens with their expiry values.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.ui.base.BaseView;

public interface AuthVerifyView extends BaseView {

    void onVerifySuccess();

    void onVerifySuccess(AuthChangePassResponse response);

    void onVerifyLoginSuccess();

    void onResendCodeSuccess();

    void onLoginSuccess(String accessToken, String refreshToken, long expiresIn, long refreshExpiresIn);

}
