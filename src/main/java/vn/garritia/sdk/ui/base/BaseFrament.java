/*
 * Base fragment that owns a presenter and a progress dialog and implements the shared BaseView
 * calls. The presenter comes from providePresenter in onCreate, is attached in onStart and is
 * detached in onStop, so updates sent while the fragment is stopped wait in the presenter's queue.
 * Once the view exists, every non-text view in the tree hides the keyboard when touched, and
 * ImmersionBar makes the bars transparent unless enableAutoKeyboard is overridden to return false.
 */
package vn.garritia.sdk.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gyf.immersionbar.ImmersionBar;

import vn.garritia.sdk.ui.widget.CustomToast;
import vn.garritia.sdk.ui.widget.ProgressDialog;

public abstract class BaseFrament<P extends BasePresenter<V>, V extends BaseView> extends Fragment implements BaseView {

    private P presenter;
    private ProgressDialog loading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = providePresenter();
        loading = new ProgressDialog(getActivity());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupUIToHideKeyboard(view);
        if (enableAutoKeyboard()) {
            ImmersionBar.with(this)
                    .keyboardEnable(true)
                    .transparentBar()
                    .transparentStatusBar()
                    .transparentNavigationBar()
                    .init();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The unchecked cast needs the subclass to implement V; attaching also replays any actions
        // queued while the view was detached.
        presenter.attachView((V) this);
    }

    @Override
    public void onStop() {
        super.onStop();
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImmersionBar.destroy(this);
    }

    protected abstract P providePresenter();

    public P getPresenter() {
        return presenter;
    }

    @Override
    public void showLoading() {
        // Posted to the UI thread so presenters may call from background threads; requireActivity
        // throws if the fragment is not attached.
        requireActivity().runOnUiThread(() -> loading.show());
    }

    @Override
    public void showLoading(boolean cancelable) {
        requireActivity().runOnUiThread(() -> loading.show(cancelable));
    }

    @Override
    public void hideLoading() {
        requireActivity().runOnUiThread(() -> loading.dismiss());
    }

    @Override
    public void showError(String error) {
        CustomToast.showToast(getActivity(), error, CustomToast.ERROR);
    }

    /**
     * Walks the whole tree recursively. EditTexts are skipped so tapping a field does not close
     * the keyboard, and the listener returns false so the touch still reaches the view's own
     * handling. It replaces any touch listener already set on those views.
     */
    private void setupUIToHideKeyboard(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                hideKeyboard();
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUIToHideKeyboard(innerView);
            }
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                // Clearing focus stops the field from staying focused after the keyboard is
                // hidden.
                view.clearFocus();
            }
        }
    }

    protected boolean enableAutoKeyboard() {
        return true;
    }
}
