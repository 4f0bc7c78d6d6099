/*
 * Holds the string keys for tracking event parameters, each a public constant whose name starts
 * with THSEventParam and whose value is a lowercase af_ key. The class has no methods or state;
 * callers read the constants directly. Because they are compile-time constant strings, Java
 * inlines them into the calling classes, so changing a value needs those callers recompiled.
 */
package vn.garritia.sdk.utils;

public class TrackingEventParams {

    /**
     * Constant names are CamelCase while values are snake_case, and the two do not always match
     * word for word.
     */
    public static final String THSEventParamTransactionId = "af_transaction_id";
    public static final String THSEventParamSuccess = "af_success";
    public static final String THSEventParamContent = "af_content";
    public static final String THSEventParamContentId = "af_content_id";
    public static final String THSEventParamContentList = "af_content_list";
    public static final String THSEventParamContentType = "af_content_type";
    public static final String THSEventParamDescription = "af_description";
    public static final String THSEventParamCurrency = "af_currency";
    /**
     * Revenue, price and quantity are separate keys; this class holds only key names and fixes no
     * value type or unit for them.
     */
    public static final String THSEventParamRevenue = "af_revenue";
    public static final String THSEventParamDeepLink = "af_deep_link";
    public static final String THSEventParamLevel = "af_level";
    public static final String THSEventParamRegistrationMethod = "af_registration_method";
    public static final String THSEventParamPaymentInfoAvailable = "af_payment_info_available";
    public static final String THSEventParamMaxRatingValue = "af_max_rating_value";
    public static final String THSEventParamRatingValue = "af_rating_value";
    public static final String THSEventParamSearchString = "af_search_string";
    public static final String THSEventParamQuantity = "af_quantity";
    public static final String THSEventParamRegion = "af_region";
    public static final String THSEventParamCountry = "af_country";
    public static final String THSEventParamCity = "af_city";
    public static final String THSEventParamOrderId = "af_order_id";
    public static final String THSEventParamCustomerUserId = "af_customer_user_id";
    public static final String THSEventParamValidated = "af_validated";
    public static final String THSEventParamReason = "af_reason";
    /**
     * The ad revenue group shortens AdRevenue to af_adrev_ in its values, so searching the values
     * for adrevenue finds none of these five keys.
     */
    public static final String THSEventParamAdRevenueNetworkName = "af_adrev_network_name";
    public static final String THSEventParamAdRevenueAdType = "af_adrev_ad_type";
    public static final String THSEventParamAdRevenueMediatedNetworkName = "af_adrev_mediated_network_name";
    public static final String THSEventParamAdRevenueAdSize = "af_adrev_ad_size";
    public static final String THSEventParamAdRevenuePlacementId = "af_adrev_placement_id";
    public static final String THSEventParamReceiptId = "af_receipt_id";
    /**
     * PurchaseCurrency (af_purchase_currency) is a separate key from Currency (af_currency).
     */
    public static final String THSEventParamPurchaseCurrency = "af_purchase_currency";
    public static final String THSEventParamPrice = "af_price";
    public static final String THSEventParamProvider = "af_provider";
    public static final String THSEventParamEmail = "af_email";
    public static final String THSEventParamDeviceId = "af_device_id";
    public static final String THSEventParamDeviceName = "af_device_name";
    public static final String THSEventParamUsername = "af_username";
    public static final String THSEventParamCouponCode = "af_coupon_code";
    public static final String THSEventParamAchievementId = "af_achievement_id";
    /**
     * This key carries its unit, hours, in both the constant name and the value.
     */
    public static final String THSEventParamAbsenceDurationHours = "af_absence_duration_hours";
    public static final String THSEventParamTutorialId = "af_tutorial_id";
    public static final String THSEventParamScore = "af_score";
    public static final String THSEventParamAdvertisingId = "af_advertising_id";
    public static final String THSEventParamClientId = "af_client_id";
    public static final String THSEventParamEventStart = "af_event_start";
    public static final String THSEventParamEventEnd = "af_event_end";
    public static final String THSEventParamReviewText = "af_review_text";
    /**
     * InAppOrderId (af_in_app_order_id) is a separate key from OrderId (af_order_id).
     */
    public static final String THSEventParamInAppOrderId = "af_in_app_order_id";
    public static final String THSEventParamOldVersion = "af_old_version";
    public static final String THSEventParamNewVersion = "af_new_version";
    public static final String THSEventParamReturnCategory = "af_return_category";

}
