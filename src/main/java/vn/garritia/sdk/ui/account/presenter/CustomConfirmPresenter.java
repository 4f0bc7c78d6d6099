/*
 * Presenter bound to CustomConfirmView that creates its service client once at construction and
 * declares no request methods of its own.
 */
package vn.garritia.sdk.ui.account.presenter;

import vn.garritia.sdk.data.remote.ServiceUtils;
import vn.garritia.sdk.data.remote.VSService;
import vn.garritia.sdk.ui.account.view.CustomConfirmView;
import vn.garritia.sdk.ui.base.BasePresenter;

public class CustomConfirmPresenter extends BasePresenter<CustomConfirmView> {
    private final String TAG = "VIHUB";
    private final VSService vsService;

    public CustomConfirmPresenter() {
        vsService = ServiceUtils.createSgameService();
    }


}
