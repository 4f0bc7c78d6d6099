/*
 * Inflates fragment_custom_notify, resizes its card to a width fitted to the device, and fills the
 * content with terms text whose middle string is a tappable span. newInstance is the only place
 * the callback is set, and the span reads that field when tapped.
 */
package vn.garritia.sdk.ui.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import vn.garritia.sdk.R;
import vn.garritia.sdk.ui.listener.DialogCallback;
import vn.garritia.sdk.utils.Utils;

/**
 * Account-closing notice: the lock-account terms text under the notify header, whose green middle
 * part is a link. Tapping the link closes the notice and runs the callback with "confirm"; the
 * header close button only closes it. The fragment twin of CustomNotifyActivity.
 */
public class CustomNotify extends DialogFragment {

    /**
     * The callback lives only in this field, not in the arguments. A fragment recreated by the
     * system has none, and the link then only closes the notice.
     */
    private DialogCallback callback;

    public static CustomNotify newInstance(DialogCallback callback) {
        CustomNotify fragment = new CustomNotify();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.CustomDialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the platform title bar; the layout has its own header.
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_notify, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int width = Utils.getWidthDpFitDevices();
        View dialogView = view.findViewById(R.id.custom_confirm);
        // Falls back to the root view when the layout has no custom_confirm view.
        if (dialogView == null) {
            dialogView = view;
        }
        ViewGroup.LayoutParams params = dialogView.getLayoutParams();
        // Params can be null before the view is attached; in that case a wrap-content height is
        // set along with the width.
        if (params != null) {
            params.width = Utils.dpToPx(width);
            dialogView.setLayoutParams(params);
        } else {
            dialogView.setLayoutParams(new ViewGroup.LayoutParams(Utils.dpToPx(width), ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        TextView title = view.findViewById(R.id.dialog_header_title);
        title.setText(R.string.lbl_header_dialog_notify);
        view.findViewById(R.id.dialog_header_close).setOnClickListener(v -> dismiss());

        SpannableStringBuilder text = new SpannableStringBuilder(getString(R.string.msg_terms_lock_account1)).append(" ");
        // start and end cover only the second string. With a first part "Read" and a second part
        // "terms", start is 5 (four letters and a space) and end is 10.
        int start = text.length();
        text.append(getString(R.string.msg_terms_lock_account2));
        int end = text.length();
        text.append(" ").append(getString(R.string.msg_terms_lock_account3));
        int linkColor = ContextCompat.getColor(requireContext(), R.color.green);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The dialog is dismissed first; then the callback gets "confirm" and this
                // fragment.
                dismiss();
                if (callback != null) {
                    callback.onConfirm("confirm", CustomNotify.this);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Only the colour is set and super is not called, so the link shows green with no
                // underline.
                ds.setColor(linkColor);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView content = view.findViewById(R.id.content);
        content.setText(text);
        // Without LinkMovementMethod the TextView ignores taps on the span, and onClick never
        // runs.
        content.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
