/*
 * Loading and error display calls that every screen view must offer.
 */
package vn.garritia.sdk.ui.base;

public interface BaseView {
    void showLoading();

    void showLoading(boolean cancelable);

    void hideLoading();

    void showError(String error);
}
