/*
 * Maps a Play Billing response code to the name of its BillingResponseCode constant, using one
 * switch case per named code.
 */
package vn.garritia.sdk.utils;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

/**
 * Names Play Billing response codes for failure results and logs.
 */
public class PaymentUtils {
    /**
     * The BillingResponseCode constant name for a code, e.g. 1 gives "USER_CANCELED"; an unknown
     * code gives "UNKNOWN_RESPONSE_CODE_<code>".
     */
    public static String getBillingResponseName(int responseCode) {
        // The constants are compile-time ints, which lets them label switch cases. The returned
        // text is the constant's own name and is not localized.
        switch (responseCode) {
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                // Any code without a case here gets the prefix plus its number, so 99 gives
                // UNKNOWN_RESPONSE_CODE_99 and the result is never null.
                return "UNKNOWN_RESPONSE_CODE_" + responseCode;
        }
    }
}
