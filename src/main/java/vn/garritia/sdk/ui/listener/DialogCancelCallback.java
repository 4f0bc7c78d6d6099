/*
 * Single-method interface that receives nothing, so a lambda can implement it.
 */
package vn.garritia.sdk.ui.listener;

/**
 * Cancel action of a dialog fragment, run after the dialog is dismissed.
 */
public interface DialogCancelCallback {
    void onCancel();
}
