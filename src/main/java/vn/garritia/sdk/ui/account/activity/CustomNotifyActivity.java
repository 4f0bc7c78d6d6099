/*
 * Shows a read-only notice dialog. initUI sets the message from the "msg" extra and the header
 * from VS string resources, sizes the dialog to the screen, and wires the header close button to
 * finish. initUI runs only when the layout contains the custom_confirm view. The activity adds
 * itself to ActivityHelper on create and removes itself on destroy.
 */
package vn.garritia.sdk.ui.account.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import vn.garritia.sdk.R;
import vn.garritia.sdk.VS;
import vn.garritia.sdk.helpers.ActivityHelper;
import vn.garritia.sdk.utils.Utils;

public class CustomNotifyActivity extends Activity {

    String txtActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_custom_notify);
        View view = findViewById(R.id.custom_confirm);
        if (view != null) {
            view.requestFocus();
            initUI(view);
        }

        ActivityHelper.addActivity(this);
        Utils.fitWindow(this.getWindow());
    }

    private void initUI(View dialogView) {
        String msg = getIntent().getStringExtra("msg");
        txtActivity = getIntent().getStringExtra("activity");


        //init content message
        TextView content = findViewById(R.id.content);
        content.setText(msg);

        //custom dialog header
        String header = VS.Companion.getStringResource(R.string.lbl_header_dialog_notify);
        TextView dialogHeaderTitle = findViewById(R.id.dialog_header_title);
        dialogHeaderTitle.setText(header);

        //dialog width
        int screenW = Utils.getScreenWidthDp();

        int resultWidth;

        // Same width rule as the confirm dialog: a 360dp screen gives 320dp, a 400dp screen gives
        // 400 - 44 = 356dp, and a 600dp screen gives the fixed 380dp.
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

        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // If the view has no layout params, it gets new ones with the computed pixel width and
        // wrap_content height.
        if (params != null) {
            params.width = Utils.dpToPx(resultWidth);
            dialogView.setLayoutParams(params);
        } else {
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(resultWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        findViewById(R.id.dialog_header_close).setOnClickListener(v -> this.onCancel());
    }

    /**
     * Only finishes; nothing is reported back to the caller.
     */
    private void onCancel() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHelper.removeActivity(this);
    }
}
