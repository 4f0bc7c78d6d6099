/*
 * Presenter bound to the verify-success view; it adds nothing to the base presenter.
 */
package vn.garritia.sdk.ui.auth.presenter;

import vn.garritia.sdk.ui.auth.view.AuthVerifySuccessView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class AuthVerifySuccessPresenter extends BasePresenter<AuthVerifySuccessView> {
}
