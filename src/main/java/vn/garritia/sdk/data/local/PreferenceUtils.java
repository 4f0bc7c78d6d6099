/*
 * Wraps one private SharedPreferences file named by PREF_NAME and gives string-only access to it
 * under the key constants declared below. Writes go through apply, so the in-memory value is
 * visible to the next read at once while the disk write finishes in the background. clear removes
 * only the login session entries (tokens, their expiry values, the saved IAP response, username
 * and user object), so settings such as language, device id and feature flags survive a logout.
 */
package vn.garritia.sdk.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class PreferenceUtils {

   private final SharedPreferences sharedPreferences;
   public static final String PREF_NAME = "ths_sdk_pref";
   public static final String KEY_USER_NAME = "username";
   public static final String KEY_ACCESS_TOKEN = "access_token";
   public static final String KEY_REFRESH_TOKEN = "refresh_token";
   /**
    * The stored key text equals the JSON field name expires_in used by LoginResponse and
    * PlayNowResponse; KEY_REFRESH_EXPIRED_TIME likewise matches refresh_expires_in.
    */
   public static final String KEY_EXPIRED_TIME = "expires_in";
   public static final String KEY_REFRESH_EXPIRED_TIME = "refresh_expires_in";
   public static final String KEY_EXPIRED_LOGIN_TIME = "expired_login_time";
   public static final String KEY_IAP_JSON_RESPONSE = "iap_json_response";
   public static final String KEY_IS_BILL_VERIFIED = "is_bill_verified";
   public static final String KEY_ALLOW_VERIFY_PHONE = "allow_verify_phone";
   public static final String KEY_ALLOW_VERIFY_EMAIL = "allow_verify_email";
   public static final String KEY_ALLOW_LOGIN_PLAYFAST = "allow_login_playfast";
   public static final String KEY_PLAYER_UPDATE = "show_player_update";
   public static final String KEY_SHOW_PASS_UPDATE = "show_password_update";
   public static final String KEY_AGE_PLAY_TIME_WARNING = "age_play_time_warning";
   public static final String KEY_SHOW_AGE_PLAY_TIME = "show_age_play_time";
   public static final String KEY_IS_SIGN_UP = "is_sign_up";
   public static final String KEY_IS_UPDATED_KYC = "is_updated_kyc";
   public static final String KEY_AF_STATUS = "key_af_status";
   public static final String KEY_MEDIA_SOURCE = "key_media_source";
   public static final String KEY_CAMPAIGN = "key_campaign";
   public static final String KEY_USER_OBJECT = "user_object";
   public static final String KEY_CUSTOMER_USER_ID = "custom_user_id";
   public static final String KEY_LANGUAGE = "language_setting";
   public static final String KEY_ONE_SIGNAL_APP_ID = "onesignal_app_id";
   public static final String KEY_CHECK_AGE = "check_age_login";
   public static final String KEY_GAME_AGE = "game_age";
   public static final String KEY_GAME_NAME = "game_name";
   public static final String KEY_COMPANY_CODE = "company_code";
   public static final String KEY_TRACKING_FIREBASE_ANALYTICS = "tracking_firebase_analytics";
   public static final String KEY_TRACKING_APPSFLYER = "tracking_appsflyer";
   public static final String KEY_DEVICE_ID = "device_id";
   public static final String KEY_SHOW_FLOAT_BUTTON = "show_float_button";
   public static final String KEY_ALLOW_GOOGLE = "allow_google_login";
   public static final String KEY_LINK_MINI_GAME = "link_mini_game";
   public static final String KEY_SHOW_LINK_MINI_GAME = "show_link_mini_game";
   public static final String KEY_SHOW_REQUEST_ORDER_INFO = "show_request_order_info";
   public static final String KEY_IAP_PRODUCTS = "iap_products";
   public static final String KEY_ALLOW_FACEBOOK = "allow_facebook_login";
   public static final String KEY_ALLOW_BASIC_LOGIN = "allow_basic_login";
   public static final String KEY_SHOW_REGISTER_FORM = "show_register_form";
   public static final String KEY_SHOW_LINK_CSKH = "show_link_cskh";
   public static final String KEY_LINK_CSKH = "link_cskh";

   public static final String KEY_ACCOUNT_LINK = "account_link";


   public static final String KEY_SHOW_COMMIT_ENOUGH_18 = "show_commit_enough_18";
   public static final String KEY_URL_CHECK_AGREE_TCPP = "url_check_agree_tcpp";
   public static final String KEY_URL_REQUEST_CLOSE_ACCOUNT = "url_request_close_account";
   public static final String KEY_SHOW_CHECK_AGREE_TCPP = "show_check_agree_tcpp";
   public static final String KEY_SHOW_REQUEST_ADVANCED_ACCOUNT = "show_request_advanced_account";

   /**
    * These entries have no key_ prefix; their texts equal field names of CreateTransactionRequest
    * (order_id, language, currency, method) and the client_id field of the request models.
    */
   public static final String ORDER_ID = "order_id";
   public static final String PAYMENT_LANG = "language";
   public static final String PAYMENT_CURRENCY = "currency";
   public static final String PAYMENT_METHOD = "method";
   public static final String CLIENT_ID = "client_id";
   public static final String CLIENT_SECRET = "client_secret";
   public static final String MODE = "mode";

   /**
    * Every instance opens the same file, so two instances see each other's writes; callers must
    * still catch or pass on the two declared checked exceptions.
    */
   public PreferenceUtils(Context context)
           throws GeneralSecurityException, IOException {
      sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
   }

   /**
    * Only strings are stored here, so numbers or flags have to be turned into text before saving
    * and parsed back after reading.
    */
   public void saveString(String key, String value) {
      sharedPreferences.edit().putString(key, value).apply();
   }

   /**
    * Treats a stored empty string the same as a missing key: with "" saved under KEY_LANGUAGE and
    * defVal "en", the first read yields "", the check fires and "en" is returned. A non-empty
    * value is read a second time and returned.
    */
   public String getString(String key, String defVal) {
      String rs = sharedPreferences.getString(key, defVal);
      if (rs == null || rs.isEmpty()) return defVal;
      return sharedPreferences.getString(key, defVal);
   }

   /**
    * Falls back to the empty string rather than null when the key is absent, so callers test
    * isEmpty instead of null.
    */
   public String getString(String key) {
      return sharedPreferences.getString(key, "");
   }

   public void remove(String key) {
      sharedPreferences.edit().remove(key).apply();
   }

   /**
    * Each key is removed through its own editor and apply, so the eight removals are separate
    * writes; a reader on another thread could briefly see some of these keys gone and others still
    * present.
    */
   public void clear() {
      sharedPreferences.edit().remove(KEY_ACCESS_TOKEN).apply();
      sharedPreferences.edit().remove(KEY_REFRESH_TOKEN).apply();
      sharedPreferences.edit().remove(KEY_EXPIRED_TIME).apply();
      sharedPreferences.edit().remove(KEY_REFRESH_EXPIRED_TIME).apply();
      sharedPreferences.edit().remove(KEY_EXPIRED_LOGIN_TIME).apply();
      sharedPreferences.edit().remove(KEY_IAP_JSON_RESPONSE).apply();
      sharedPreferences.edit().remove(KEY_USER_NAME).apply();
      sharedPreferences.edit().remove(KEY_USER_OBJECT).apply();
   }
}
