/*
 * Success and failure callbacks for the forgot-password request.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface ForgotPassView extends BaseView {

    void onForgotPassSuccess();

    void onForgotPassFailed(String error);

}
