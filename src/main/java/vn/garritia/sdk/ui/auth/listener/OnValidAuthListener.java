/*
 * Callback with a single method that receives an error message string.
 */
package vn.garritia.sdk.ui.auth.listener;

public interface OnValidAuthListener {
    public void onError(String error);
}
