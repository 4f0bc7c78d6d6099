/*
 * View callbacks reporting whether a password check passed or failed.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface AccountPasswordVerifyView extends BaseView {
    void checkPasswordSuccess();
    void checkPasswordFail();
}
