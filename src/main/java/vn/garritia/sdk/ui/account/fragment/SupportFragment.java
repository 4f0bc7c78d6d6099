/*
 * Shows a static support screen whose only action is a back button that finishes the host
 * activity. It implements SupportView for its presenter, but both load callbacks are empty, so
 * presenter results never change the screen.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.account.presenter.SupportPresenter;
import vn.garritia.sdk.ui.account.view.SupportView;
import vn.garritia.sdk.ui.base.BaseFrament;

public class SupportFragment extends BaseFrament<SupportPresenter, SupportView> implements SupportView {
    private View rootView;

    /**
     * The bundle holds only a marker key.
     */
    public static SupportFragment getInstance() {
        SupportFragment fragment = new SupportFragment();

        Bundle bundle = new Bundle();
        bundle.putString("support", "support");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected SupportPresenter providePresenter() {
        return new SupportPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_acc_support, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // btn_back is looked up in rootView, the view returned by onCreateView.
        LinearLayout btnGoBack = rootView.findViewById(R.id.btn_back);
        btnGoBack.setOnClickListener(v -> {
            onGoBack();
        });
    }

    /**
     * getActivity is checked because a detached fragment has no host to finish.
     */
    public void onGoBack() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }
    @Override
    public void onLoadDataSuccess() {

    }

    @Override
    public void onLoadDataFailed() {

    }
}
