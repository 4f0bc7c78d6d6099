/*
 * Shows a notice dialog whose text and button actions depend on the "activity" extra, with no
 * presenter or pager. onCreate calls initUI only if the custom_confirm view exists. initUI reads
 * the extras into fields, fills the header, message and button labels from VS string resources,
 * sizes the dialog to the screen, and wires the close, cancel and OK buttons. onOk and onCancel
 * then act on the stored txtActivity value. A true "forceUpgrade" extra blocks the back key, and
 * in the "forceUpdateActivity" case it also hides the close and cancel controls.
 */
package vn.garritia.sdk.ui.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.utils.Utils;

public class CustomConfirmActivityCopy extends Activity {

    String txtActivity;
    String url;
    boolean forceUpgrade;
    String forceUpgradeData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_custom_confirm);
        // When the layout has no custom_confirm view, initUI is skipped: the fields stay null or
        // false and no button listeners are set.
        View view = findViewById(R.id.custom_confirm);
        if (view != null) {
            view.requestFocus();
            initUI(view);
        }

        ActivityHelper.addActivity(this);
        Utils.fitWindow(this.getWindow());
    }

    @Override
    public void onBackPressed() {
        if (forceUpgrade) return;
        super.onBackPressed();
        finish();
    }

    private void initUI(View dialogView) {
        String msg = getIntent().getStringExtra("msg");
        txtActivity = getIntent().getStringExtra("activity");
        forceUpgrade = getIntent().getBooleanExtra("forceUpgrade", false);
        url = getIntent().getStringExtra("url");
        forceUpgradeData = getIntent().getStringExtra("forceUpgradeData");

        //init content message
        TextView content = findViewById(R.id.dialog_content);
        content.setText(msg);

        //config button
        String ok = VS.Companion.getStringResource(R.string.btn_ok);
        Button btnOk = findViewById(R.id.btn_ok);
        btnOk.setText(ok);

        String cancel = VS.Companion.getStringResource(R.string.btn_cancel);
        Button btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setText(cancel);

        //custom dialog header
        String header = VS.Companion.getStringResource(R.string.lbl_header_dialog_notify);
        TextView dialogHeaderTitle = findViewById(R.id.dialog_header_title);
        dialogHeaderTitle.setText(header);

        //dialog width
        int screenW = Utils.getScreenWidthDp();

        int resultWidth;

        // Width in dp depends on screen width. Up to 320 gives 280, up to 360 gives 320, and up to
        // 411 leaves a 22dp margin on each side (393 gives 393 - 44 = 349). Anything wider is
        // fixed at 380.
        if (screenW <= 320) {
            // 280dp - max size of secondary dialog
            resultWidth = 280;
        } else if (screenW <= 360) {
            // 320dp - max size of secondary dialog
            resultWidth = 320;
        } else if (screenW <= 411){
            // 22dp margin on each side
             resultWidth = screenW -22*2;
        } else {
            // 380dp - fix size of secondary dialog
            resultWidth = 380;
        }

        // The dp width is converted to pixels; if the view has no layout params yet, new ones are
        // created with wrap_content height.
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        if (params != null) {
            params.width = Utils.dpToPx(resultWidth);
            dialogView.setLayoutParams(params);
        } else {
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(resultWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        findViewById(R.id.dialog_header_close).setOnClickListener(v -> this.onCancel());
        findViewById(R.id.btn_cancel).setOnClickListener(v -> this.onCancel());
        findViewById(R.id.btn_ok).setOnClickListener(v -> this.onOk());

        // For a forced-update notice the OK button is widened to 110dp and relabelled, and the
        // close and cancel controls are shown only when the upgrade is optional.
        if (txtActivity != null && txtActivity.equals("forceUpdateActivity")) {
            //btn ok width
            LinearLayout.LayoutParams layoutParamsOK = (LinearLayout.LayoutParams) btnOk.getLayoutParams();
            layoutParamsOK.width = Utils.dpToPx(110);
            btnOk.setLayoutParams(layoutParamsOK);
            btnOk.setText(VS.Companion.getStringResource(R.string.btn_upgrade));

            if (!forceUpgrade) {
                findViewById(R.id.dialog_header_close).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.dialog_header_close).setVisibility(View.GONE);
                findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            }
        }

        if (txtActivity != null && txtActivity.equals("game")) {
            //hide x close
            findViewById(R.id.dialog_header_close).setVisibility(View.GONE);
        }
    }

    /**
     * Each txtActivity value has its own branch; a null or unmatched value does nothing and leaves
     * the dialog open.
     */
    private void onOk() {
        if ("game".equals(txtActivity)) {
            //Open account screen
            Intent intent = new Intent(this, AccountActivity.class);
            intent.putExtra("navigateTo", "userProfile");
            intent.putExtra("isUpdate", "true");
            intent.putExtra("isUpdateInfo", true);
            intent.putExtra("activity", "game");
            startActivity(intent);
            finish();
        }

        if ("payment".equals(txtActivity)) {
            Intent intentUpdatePayment = new Intent(this, UpdatePaymentInfoActivity.class);
            startActivity(intentUpdatePayment);
            finish();
        }

        if ("accountLinking".equals(txtActivity)) {
            // Both linking cases post the enum name as a string on CallbackEventBus and then
            // close.
            CallbackEventBus.post(EventBusEnum.LinkAccSuccess.toString());
            finish();
        }

        if ("accountLinkingMain".equals(txtActivity)) {
            CallbackEventBus.post(EventBusEnum.LinkAccSuccessMain.toString());
            finish();
        }

        if (txtActivity != null && txtActivity.equals("forceUpdateActivity")) {
            Intent intentUrl = new Intent(Intent.ACTION_VIEW);
            // Expects the "url" extra to be present, because Uri.parse rejects null. The dialog is
            // not finished here, so during a forced upgrade it remains after the viewer opens.
            intentUrl.setData(Uri.parse(url));
            startActivity(intentUrl);
        }

        if (txtActivity != null && txtActivity.equals("notifyPermission")) {
            Intent intentNotify = new Intent();
            // Opens the system notification settings for this app's own package.
            intentNotify.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intentNotify.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intentNotify);
            finish();
        }
    }

    private void onCancel() {
        // Cancelling in the "game" case logs the user out through VS before closing; every other
        // case only closes.
        if (txtActivity != null && txtActivity.equals("game")) {
            VS.Companion.doLogout();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
