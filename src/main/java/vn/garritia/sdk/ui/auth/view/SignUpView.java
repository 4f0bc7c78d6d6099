/*
 * Signals a completed sign-up with the new user's id.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface SignUpView extends BaseView {

    void onSignUpSuccess(String userId);

}
