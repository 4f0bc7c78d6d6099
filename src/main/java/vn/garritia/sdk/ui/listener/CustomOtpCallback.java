/*
 * Single-method interface, so a lambda can implement it.
 */
package vn.garritia.sdk.ui.listener;

/**
 * Passes a result string from CustomOtpActivity to its OTP fragment.
 */
public interface CustomOtpCallback {
    void onTaskComplete(String callbackData);
}
