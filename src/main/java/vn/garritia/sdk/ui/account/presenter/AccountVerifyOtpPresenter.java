/*
 * Presenter bound to AccountVerifyOtpView that adds nothing to BasePresenter.
 */
package vn.garritia.sdk.ui.account.presenter;

import vn.garritia.sdk.ui.account.view.AccountVerifyOtpView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class AccountVerifyOtpPresenter extends BasePresenter<AccountVerifyOtpView> {
}
