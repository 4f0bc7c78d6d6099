/*
 * Base for the SDK's activities that pairs each one with a presenter. The presenter is made in
 * onCreate, attached in onStart and detached in onStop, so it drives the view only between those
 * two. Loading calls go through runOnUiThread, so presenters can call them from any thread.
 */
package vn.garritia.sdk.ui.base;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;

/**
 * Activity base that owns a presenter and a progress dialog, the activity counterpart of
 * BaseFrament. It implements BaseView so presenters can drive loading and error display.
 */
public abstract class BaseActivity<P extends BasePresenter<V>, V extends BaseView> extends AppCompatActivity implements BaseView {

    private P presenter;
    private ProgressDialog loading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the subclass's onCreate body runs, so it can call getPresenter() there;
        // actions it sends are queued until onStart attaches the view.
        presenter = providePresenter();
        loading = new ProgressDialog(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Subclasses must implement V, because this cast is unchecked.
        presenter.attachView((V) this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached on every stop; the next onStart attaches it again.
        presenter.detachView();
    }

    /**
     * Called once per onCreate, so a recreated activity gets a new presenter.
     */
    protected abstract P providePresenter();

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> loading.show());
    }

    @Override
    public void showLoading(boolean cancelable) {
        runOnUiThread(() -> loading.show(cancelable));
    }

    @Override
    public void hideLoading() {
        runOnUiThread(() -> loading.dismiss());
    }

    @Override
    public void showError(String error) {
        CustomToast.showToast(this, error, CustomToast.ERROR);
    }
}
