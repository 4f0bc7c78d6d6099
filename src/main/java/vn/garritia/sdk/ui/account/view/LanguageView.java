/*
 * View callback for a successful language change.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface LanguageView extends BaseView {

	public void changeLanguageSuccess();
}
