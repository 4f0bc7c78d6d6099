/*
 * View for the verify-success screen, adding nothing to BaseView.
 */
package vn.garritia.sdk.ui.auth.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface AuthVerifySuccessView extends BaseView {
}
