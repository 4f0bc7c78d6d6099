/*
 * Decides which account and order prompts to show, based on four string flags read from VS's
 * preference store and compared with the literals "true" and "false". Each method re-reads the
 * flags on every call, so results follow the latest stored values. Missing flags default to not
 * signed up, bill not verified, order info off and advanced account on. A stored value other than
 * the two literals fails every comparison it appears in.
 */
package vn.garritia.sdk.helpers

import vn.garritia.sdk.VS
import vn.garritia.sdk.data.local.PreferenceUtils

class PaymentConditionalHelper {
    companion object {
        fun showAccountAndOrderInfo(): Boolean {
            val pref: PreferenceUtils = VS.getInstance().pref
            val is_sign_up = pref.getString("is_sign_up", "false")
            val is_bill_verified = pref.getString("is_bill_verified", "false")

            val show_request_order_info = pref.getString("show_request_order_info","false")
            val show_request_advanced_account = pref.getString("show_request_advanced_account","true")

            // Shows the combined prompt only when both show flags are "true" and the user is
            // neither signed up nor bill-verified; with all defaults this is false, because order
            // info defaults to "false".
            return is_sign_up == "false" && is_bill_verified == "false" && show_request_advanced_account == "true" && show_request_order_info == "true"
        }

        fun showOrderInfo(): Boolean {
            val pref: PreferenceUtils = VS.getInstance().pref
            val is_sign_up = pref.getString("is_sign_up", "false")
            val is_bill_verified = pref.getString("is_bill_verified", "false")

            val show_request_order_info = pref.getString("show_request_order_info","false")
            val show_request_advanced_account = pref.getString("show_request_advanced_account","true")

            // Returns true when the bill is unverified, order info is on and either the user
            // signed up or advanced account is off. For example, sign-up "true" with order info
            // "true" gives true. Where the combined prompt's conditions hold, this is false.
            return (is_bill_verified == "false" && is_sign_up == "true" && show_request_order_info == "true") || (is_bill_verified == "false" && show_request_order_info == "true" && show_request_advanced_account == "false")
        }

        fun showAccountInfo(): Boolean {
            val pref: PreferenceUtils = VS.getInstance().pref
            val is_sign_up = pref.getString("is_sign_up", "false")
            val is_bill_verified = pref.getString("is_bill_verified", "false")

            val show_request_order_info = pref.getString("show_request_order_info","false")
            val show_request_advanced_account = pref.getString("show_request_advanced_account","true")

            // Returns true when the user is not signed up, advanced account is on and either order
            // info is off or the bill is verified with order info on. With all defaults this gives
            // true, so only the account prompt applies.
            return (is_bill_verified == "true" && is_sign_up == "false" && show_request_advanced_account == "true" && show_request_order_info == "true") || (show_request_advanced_account == "true" && is_sign_up == "false" && show_request_order_info == "false")
        }
    }
}
