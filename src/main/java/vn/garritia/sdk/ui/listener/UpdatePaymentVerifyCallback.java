/*
 * Declares the callback that delivers a verified OTP, along with its field, its type and the form
 * parameters that were submitted.
 */
package vn.garritia.sdk.ui.listener;

import java.util.Map;

/**
 * Carries an OTP result for the payment/profile update forms: the field, the type, the code and
 * the form parameters that were sent for verification.
 */
public interface UpdatePaymentVerifyCallback {
    void onTaskComplete(String field, String type, String otp, Map<String, String> mParams);
}
