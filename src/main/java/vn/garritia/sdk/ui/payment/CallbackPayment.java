/*
 * Declares the callback that receives the saved info as string key-value pairs.
 */
package vn.garritia.sdk.ui.payment;

import java.util.Map;

/**
 * Receives the saved payment/invoice info so a purchase that waited for it can continue.
 */
public interface CallbackPayment {
    void onResult(Map<String, String> data);
}
