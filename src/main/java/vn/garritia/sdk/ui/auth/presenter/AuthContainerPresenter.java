/*
 * Presenter for the container view that only creates a service client and defines no requests of
 * its own.
 */
package vn.garritia.sdk.ui.auth.presenter;

import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.auth.view.AuthContainerView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class AuthContainerPresenter extends BasePresenter<AuthContainerView> {
    VSService vsService;

    public AuthContainerPresenter() {
        vsService = ServiceUtils.createSgameService();
    }
}
