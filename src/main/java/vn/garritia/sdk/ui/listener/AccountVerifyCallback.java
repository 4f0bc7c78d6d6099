/*
 * Single-method interface, so a lambda can implement it in Java or Kotlin.
 */
package vn.garritia.sdk.ui.listener;

/**
 * Carries an OTP verification result (the verified field, its type "email" or "phone", and the
 * code) from the account verification/update activities to their fragments.
 */
public interface AccountVerifyCallback {
    void onTaskComplete(String field, String type, String otp);
}
