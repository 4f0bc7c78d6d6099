/*
 * Outcome callbacks for unlocking an account, each carrying a message string.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface AuthUnlockAccView extends BaseView {

    void onUnlockAccSuccess(String message);

    void onUnlockAccFailed(String error);

}
