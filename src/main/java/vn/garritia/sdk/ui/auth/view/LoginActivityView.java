/*
 * Reports whether a stored token checked out, along with the token, profile, refresh token and
 * expiry.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.ui.base.BaseView;

public interface LoginActivityView extends BaseView {
    void onTokenValidateResult(boolean valid, String accessToken, UserProfile profile, String refreshToken, long expiresIn);
}
