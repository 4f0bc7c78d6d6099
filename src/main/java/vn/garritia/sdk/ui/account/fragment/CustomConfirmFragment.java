/*
 * Shows a message dialog whose OK action depends on the host intent's activity extra; close and
 * cancel finish the host activity. initUI reads the message, mode, upgrade URL and force-upgrade
 * flag, sizes the dialog to the screen, and in forceUpdateActivity mode relabels OK and hides the
 * cancel controls when the upgrade is forced. onOk then opens another screen, posts a linking
 * event on CallbackEventBus, opens the upgrade URL or opens the app notification settings.
 */
package vn.garritia.sdk.ui.account.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.activity.AccountActivity;
import vn.garritia.sdk.ui.account.activity.UpdatePaymentInfoActivity;
import vn.garritia.sdk.ui.account.presenter.CustomConfirmPresenter;
import vn.garritia.sdk.ui.account.view.CustomConfirmView;
import vn.garritia.sdk.ui.base.BaseFrament;
import vn.garritia.sdk.utils.Utils;

public class CustomConfirmFragment extends BaseFrament<CustomConfirmPresenter, CustomConfirmView> {
    private final String TAG = "VIHUB";
    private View rootView;
    /**
     * Mode read from the intent extra named activity; onOk and onCancel compare it against fixed
     * strings.
     */
    String txtActivity;
    String url;
    boolean forceUpgrade;
    String forceUpgradeData;

    @Override
    protected CustomConfirmPresenter providePresenter() {
        return new CustomConfirmPresenter();
    }

    public static CustomConfirmFragment getInstance() {
        CustomConfirmFragment fragment = new CustomConfirmFragment();
        Bundle bundle = new Bundle();
        bundle.putString("customConfirm", "customConfirm");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.custom_confirm, viewGroup, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The host activity is added to ActivityHelper here and removed again in onDestroy.
        ActivityHelper.addActivity(requireActivity());
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(requireActivity());
    }

    private void initUI(@NonNull View view) {
        String msg = requireActivity().getIntent().getStringExtra("msg");
        txtActivity = requireActivity().getIntent().getStringExtra("activity");

        forceUpgrade = requireActivity().getIntent().getBooleanExtra("forceUpgrade", false);
        url = requireActivity().getIntent().getStringExtra("url");
        forceUpgradeData = requireActivity().getIntent().getStringExtra("forceUpgradeData");

        ((TextView) view.findViewById(R.id.dialog_content)).setText(msg);

        Button btnOk = view.findViewById(R.id.btn_ok);
        Button btnCancel = view.findViewById(R.id.btn_cancel);

        // Dialog width in dp by screen width. Up to 320 gives 280, up to 360 gives 320, and up to
        // 411 keeps 22 dp on each side (400 gives 356); wider screens get 380.
        int screenWidthDp = Utils.getScreenWidthDp();
        int width;

        if (screenWidthDp <= 320) {
            width = 280;
        } else if (screenWidthDp <= 360) {
            width = 320;
        } else if (screenWidthDp <= 411) {
            width = screenWidthDp - 44;
        } else {
            width = 380;
        }

        // Applies the chosen width in pixels, creating wrap-content layout params when the root
        // has none yet.
        if (view.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = Utils.dpToPx(width);
            view.setLayoutParams(layoutParams);
        } else {
            int widthPx = Utils.dpToPx(width);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(layoutParams);
        }

        view.findViewById(R.id.dialog_header_close).setOnClickListener(v -> onCancel());
        btnCancel.setOnClickListener(v -> onCancel());
        btnOk.setOnClickListener(v -> onOk());

        // Only forceUpdateActivity changes the buttons. OK gets the upgrade label, and the close
        // icon, cancel button and its container are shown when the upgrade is optional and removed
        // when it is forced.
        if (txtActivity != null && txtActivity.equals("forceUpdateActivity")) {
            String upgrade = VS.Companion.getStringResource(R.string.btn_upgrade);
            btnOk.setText(upgrade);

            if (forceUpgrade == false) {
                view.findViewById(R.id.dialog_header_close).setVisibility(View.VISIBLE);
                view.findViewById(R.id.view_cancel).setVisibility(View.VISIBLE);
                view.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.dialog_header_close).setVisibility(View.GONE);
                view.findViewById(R.id.view_cancel).setVisibility(View.GONE);
                view.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            }
        }
    }

    /**
     * The checks are separate ifs, but the modes are distinct strings, so at most one branch runs
     * per click. Every branch finishes the host activity except the upgrade one, so the dialog
     * stays open after the URL is opened.
     */
    private void onOk() {
        if ("game".equals(txtActivity)) {
            // Opens the profile screen in update mode. isUpdate is passed as the string true and
            // isUpdateInfo as a boolean, so readers must use the matching getter.
            Intent intent = new Intent(requireActivity(), AccountActivity.class);

            intent.putExtra("navigateTo", "userProfile");
            intent.putExtra("isUpdate", "true");
            intent.putExtra("isUpdateInfo", true);
            intent.putExtra("activity", "game");

            startActivity(intent);

            requireActivity().finish();
        }

        if ("payment".equals(txtActivity)) {

            Intent intent = new Intent(requireActivity(), UpdatePaymentInfoActivity.class);
            startActivity(intent);
            requireActivity().finish();
        }

        if ("accountLinking".equals(txtActivity)) {
            // Posts the enum constant's name as the event, so subscribers compare against that
            // string.
            CallbackEventBus.post(EventBusEnum.LinkAccSuccess.toString());
            requireActivity().finish();
        }

        if ("accountLinkingMain".equals(txtActivity)) {
            CallbackEventBus.post(EventBusEnum.LinkAccSuccessMain.toString());
            requireActivity().finish();
        }

        if (txtActivity != null && txtActivity.equals("forceUpdateActivity")) {

            // Hands url to whatever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        if (txtActivity != null && txtActivity.equals("notifyPermission")) {
            // Opens this app's notification settings page, naming the package through
            // EXTRA_APP_PACKAGE.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
            startActivity(intent);
            requireActivity().finish();
        }
    }

    /**
     * In game mode, cancelling also calls doLogout on VS before the host activity finishes; every
     * other mode just finishes.
     */
    private void onCancel() {
        if (txtActivity != null && txtActivity.equals("game")) {
            VS.Companion.doLogout();
        }
        requireActivity().finish();
    }


}
