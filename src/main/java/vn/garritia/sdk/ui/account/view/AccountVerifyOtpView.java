/*
 * OTP verification view type that adds nothing to BaseView.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface AccountVerifyOtpView extends BaseView {
}
