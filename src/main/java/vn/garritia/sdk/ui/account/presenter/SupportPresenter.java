/*
 * Presenter bound to SupportView. SupportPresenter() has a void return type, so it is an ordinary
 * method, and vsService stays null until it is called.
 */
package vn.garritia.sdk.ui.account.presenter;

import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.SupportView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class SupportPresenter extends BasePresenter<SupportView> {
    private VSService vsService;

    public void SupportPresenter() {
        vsService = ServiceUtils.createSgameService();
    }
}
