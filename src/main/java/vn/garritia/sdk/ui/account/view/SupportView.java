/*
 * View callbacks for support data loading succeeding or failing.
 */
package vn.garritia.sdk.ui.account.view;

import vn.garritia.sdk.ui.base.BaseView;

public interface SupportView extends BaseView {
    void onLoadDataSuccess();
    void onLoadDataFailed();
}
