/*
 * One deferred update to a view, run by BasePresenter once a view is attached.
 */
package vn.garritia.sdk.ui.base;

public interface ViewAction<V extends BaseView> {
    void call(V view);
}
