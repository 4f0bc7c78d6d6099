/*
 * View callbacks for a password change succeeding, or failing with a message.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface ChangePassView extends BaseView {
    void onChangePassSuccess();
    void onChangePassFailed(String msg);
}
