/*
 * Shows a notice dialog built from the "msg" extra, whose OK action depends on the "activity"
 * extra. OK from "game" opens AccountActivity on the profile screen in forced-update mode and
 * closes this dialog. OK from "profile" posts an edit event, returns RESULT_OK with update data
 * and posts a LinkAccFailMain bus message. Cancel or the close icon logs the user out and closes
 * the dialog.
 */
package vn.garritia.sdk.ui.account.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.EventBusEditEvent;
import vn.garritia.sdk.data.model.account.EventBusEnum;
import vn.garritia.sdk.eventBus.CallbackEventBus;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.ui.account.fragment.UserProfileFragment;
import vn.garritia.sdk.utils.Utils;

public class AccountCheckAgeActivity extends Activity {
    String txtActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_acc_check_age);

        // initUI, which also reads the "activity" extra, runs only when the confirm container
        // exists; otherwise txtActivity stays null.
        View view_confirm = findViewById(R.id.notify_confirm);
        if (view_confirm != null) {
            view_confirm.requestFocus();
            initUI(view_confirm);
        }

        ActivityHelper.addActivity(this);

        UserProfileFragment fragment = new UserProfileFragment();

        fragment.setCallback(data -> {
            Log.d("CALLBACK", "Nhận dữ liệu từ Activity B: " + data);
        });

        Utils.fitWindow(this.getWindow());

    }

    private void initUI(View view) {
        String msg = getIntent().getStringExtra("msg");
        txtActivity = getIntent().getStringExtra("activity");

        ((TextView) findViewById(R.id.dialog_content)).setText(msg);
        ((TextView) findViewById(R.id.dialog_header_title))
                .setText(VS.Companion.getStringResource(R.string.lbl_header_dialog_notify));
        Button btnCancel = findViewById(R.id.btn_cancel);
        String btnCancelLabel = VS.Companion.getStringResource(R.string.btn_cancel);
        btnCancel.setText(btnCancelLabel);

        String btnOkLabel = VS.Companion.getStringResource(R.string.btn_ok);
        Button okBtn = findViewById(R.id.btn_ok);
        okBtn.setText(btnOkLabel);

        Log.i("VIHUB", "ACC CHECK AGE::" + txtActivity);

        // Dialog width in dp, scaled to the screen width
        int screenWidth = Utils.getScreenWidthDp();
        int dialogWidth = 320;
        if (screenWidth > 360) {
            if (screenWidth <= 411) {
                dialogWidth = screenWidth - 44;
            } else {
                dialogWidth = 380;
            }
        } else if (screenWidth <= 320) {
            dialogWidth = 280;
        }

        // Existing layout params are reused so their type still matches the parent; only when they
        // are absent is a new wrap-content-height set created.
        if (view.getLayoutParams() != null) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.width = Utils.dpToPx(dialogWidth);
            view.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    Utils.dpToPx(dialogWidth),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            view.setLayoutParams(layoutParams);
        }
        findViewById(R.id.dialog_header_close).setOnClickListener(v -> {
            onCancel();
        });
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            onCancel();
        });
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            onOk();
        });
    }

    private void onOk() {
        // Values other than "game" and "profile" leave the dialog open and do nothing.
        if (txtActivity.equals("game")) {
            Log.i("VIHUB", "ON OK::" + txtActivity);
            Intent intent = new Intent(this, AccountActivity.class);
            intent.putExtra("navigateTo", "userProfile");
            intent.putExtra("isUpdate", "true");
            // isUpdateInfo true makes AccountActivity ignore its close button and back navigation
            // until an edit event clears it.
            intent.putExtra("isUpdateInfo", true);
            intent.putExtra("activity", "game");

            startActivity(intent);
            finish();

            AccountCheckAgeActivity activity = this;

            new Handler(
                    Looper.getMainLooper()).postDelayed(() -> activity.finish()
                    , 100
            );

            ActivityHelper.removeActivity(this);
        } else if (txtActivity.equals("profile")) {
            // A started AccountActivity receives this and sets its isEditInfo to true.
            EventBus.getDefault().post(new EventBusEditEvent(true));
            Intent resultIntent = new Intent();
            resultIntent.putExtra("result_data", "Profile");
            resultIntent.putExtra("isUpdateInfo", true);
            setResult(Activity.RESULT_OK, resultIntent);

            CallbackEventBus.post(EventBusEnum.LinkAccFailMain.toString());

            this.finish();

        }
    }

    private void onCancel() {
        // Cancelling is treated as refusing: the user is logged out before the dialog closes.
        VS.Companion.doLogout();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
