package vn.garritia.sdk.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import vn.garritia.sdk.R;

public class ProgressDialog {

    private Dialog progressDialog;
    private Context mContext;

    public ProgressDialog(Context context) {
        this.mContext = context;
    }

    public void show() {
        // Each show closes the dialog it still holds, then builds a new Dialog, so only one is
        // ever shown and dismiss closes it.
        dismiss();
        progressDialog = new Dialog(mContext);
        progressDialog.setContentView(R.layout.custom_progress_dialog);
        // Back press and outside taps can close it.
        progressDialog.setCancelable(true);

        Window window = progressDialog.getWindow();
        if (window != null) {
            // The transparent window shows only the layout's own content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.show();
    }

    public void show(boolean cancelable) {
        show();
        progressDialog.setCancelable(cancelable);
    }

    public void dismiss() {
        // Does nothing if never shown or already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
