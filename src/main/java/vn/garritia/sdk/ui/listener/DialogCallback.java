/*
 * value is the dialog's input. The callback may keep the dialog open simply by not dismissing it.
 */
package vn.garritia.sdk.ui.listener;

import androidx.fragment.app.DialogFragment;

/**
 * Confirm action of a dialog fragment. It receives the dialog so the implementer decides when to
 * dismiss it.
 */
public interface DialogCallback {
    void onConfirm(String value, DialogFragment dialogFragment);
}
