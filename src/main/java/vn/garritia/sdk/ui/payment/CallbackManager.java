/*
 * Keeps the payment callback in one static field. It therefore outlives the Activity that set it,
 * and the screen that reads it needs no reference to that Activity.
 */
package vn.garritia.sdk.ui.payment;

/**
 * Holds one process-wide payment callback between the purchase request and the payment info
 * screen. A later setCallback replaces the earlier one; getCallback returns null before any set or
 * after clearCallback.
 */
public class CallbackManager {
    private static CallbackPayment callback;

    public static void setCallback(CallbackPayment cb) {
        callback = cb;
    }

    public static CallbackPayment getCallback() {
        return callback;
    }

    public static void clearCallback() {
        callback = null;
    }
}
