/*
 * Presenter bound to LanguageView with no behavior beyond BasePresenter.
 */
package vn.garritia.sdk.ui.account.presenter;

import vn.garritia.sdk.ui.account.view.LanguageView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class LanguagePresenter extends BasePresenter<LanguageView> {

}
