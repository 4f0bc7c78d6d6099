/*
 * Callbacks for the change-password screen: success carries the server response, failure carries
 * an error string, and a third call confirms a resent code.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.ui.base.BaseView;

public interface AuthChangePassView extends BaseView {

    void onChangePassSuccess(AuthChangePassResponse response);

    void onChangePassFailed(String error);

    void onResendCodeSuccess();

}
