/*
 * User profile parsed by Gson into a BaseResponse subclass. It holds identity and contact strings,
 * a socialInfo list of UserSocialInfo entries, a numeric balance and point, and a set of primitive
 * boolean flags. The flags read false when their key is absent, while the boxed balance and point
 * read null. Setters exist only for username, email and is_email_verified; they change the parsed
 * instance in place, and every other field keeps its parsed value.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import vn.garritia.sdk.data.model.BaseResponse;

@SuppressWarnings("unused")
public class UserProfile extends BaseResponse<UserProfile> {

    @SerializedName("_id")
    @Expose
    private String _id;

    @SerializedName("username")
    @Expose
    private String username;

    @SerializedName("region")
    @Expose
    private String region;

    /**
     * The Java field is countryCode but the JSON key is country_code; only the annotation value
     * controls the mapping.
     */
    @SerializedName("country_code")
    @Expose
    private String countryCode;

    @SerializedName("email")
    @Expose
    private String email;

    /**
     * Gson builds each element as a UserSocialInfo; the list is null when the key is absent.
     */
    @SerializedName("socialInfo")
    @Expose
    private List<UserSocialInfo> socialInfo;

    @SerializedName("socialEmail")
    @Expose
    private String socialEmail;

    @SerializedName("phone_number")
    @Expose
    private String phone_number;

    @SerializedName("full_name")
    @Expose
    private String full_name;

    @SerializedName("avatar")
    @Expose
    private String avatar;

    @SerializedName("dob")
    @Expose
    private String dob;

    @SerializedName("address")
    @Expose
    private String address;

    /**
     * The key keeps the "indentity" spelling used by the server; correcting it in the annotation
     * alone would leave the field null.
     */
    @SerializedName("indentity_card_number")
    @Expose
    private String indentity_card_number;

    /**
     * Single precision keeps about seven significant digits: a sent 123456789 is held as
     * 123456792.
     */
    @SerializedName("balance")
    @Expose
    private Float balance;

    /**
     * Boxed Long: a value outside the long range or with a fraction, such as 1.5, makes Gson throw
     * instead of rounding.
     */
    @SerializedName("point")
    @Expose
    private Long point;

    /**
     * Free-form status text; nothing here parses or checks it.
     */
    @SerializedName("valid_status")
    @Expose
    private String valid_status;

    /**
     * These is_ flags are primitive boolean, so an absent or null key reads false, the same as an
     * explicit false.
     */
    @SerializedName("is_allow_payment")
    @Expose
    private boolean is_allow_payment;

    @SerializedName("is_quick_play")
    @Expose
    private boolean is_quick_play;

    @SerializedName("is_sign_up")
    @Expose
    private boolean is_sign_up;

    @SerializedName("is_fb_verified")
    @Expose
    private boolean is_fb_verified;

    @SerializedName("is_gg_verified")
    @Expose
    private boolean is_gg_verified;

    @SerializedName("is_apple_verified")
    @Expose
    private boolean is_apple_verified;

    @SerializedName("is_email_verified")
    @Expose
    private boolean is_email_verified;

    @SerializedName("is_phone_verified")
    @Expose
    private boolean is_phone_verified;

    @SerializedName("is_bill_verified")
    @Expose
    private boolean is_bill_verified;

    @SerializedName("is_default_pw")
    @Expose
    private boolean is_default_pw;

    /**
     * This key is camelCase unlike its neighbours, and its getter is isHasPaymentPassword rather
     * than a get-prefixed name.
     */
    @SerializedName("hasPaymentPassword")
    @Expose
    private boolean hasPaymentPassword;

    @SerializedName("is_receive_app")
    @Expose
    private boolean is_receive_app;

    @SerializedName("is_receive_email")
    @Expose
    private boolean is_receive_email;

    @SerializedName("language")
    @Expose
    private String language;

    public UserProfile() {
        super();
    }

    /**
     * Returns the parsed list itself, not a copy.
     */
    public List<UserSocialInfo> getSocialInfo() {
        return socialInfo;
    }

    public String getRegion() {
        return region;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean getIsDefaultPw() {
        return is_default_pw;
    }

    public String getSocialEmail() {
        return socialEmail;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getIsBillVerified() {
        return is_bill_verified;
    }

    public boolean getIsPhoneVerified() {
        return is_phone_verified;
    }

    public boolean getIsEmailVerified() {
        return is_email_verified;
    }

    /**
     * Changes only this in-memory object; nothing in this class sends the new value anywhere.
     */
    public void setIsEmailVerified(boolean is_email_verified) {
        this.is_email_verified = is_email_verified;
    }

    public boolean getIsAppleVerified() {
        return is_apple_verified;
    }

    public boolean getIsGgVerified() {
        return is_gg_verified;
    }

    public boolean getIsFbVerified() {
        return is_fb_verified;
    }

    public boolean getIsSignUp() {
        return is_sign_up;
    }


    public boolean getIsQuickPlay() {
        return is_quick_play;
    }

    public boolean getIsAllowPayment() {
        return is_allow_payment;
    }

    public String getValidStatus() {
        return valid_status;
    }

    /**
     * Returns the value of the "_id" key, null when absent.
     */
    public String get_id() {
        return _id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isHasPaymentPassword() {
        return hasPaymentPassword;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public String getFullName() {
        return full_name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDob() {
        return dob;
    }

    public String getAddress() {
        return address;
    }

    public String getIndentityCardNumber() {
        return indentity_card_number;
    }

    /**
     * May return null when the key is absent, so unboxing it directly can throw
     * NullPointerException.
     */
    public Float getBalance() {
        return balance;
    }

    public Long getPoint() {
        return point;
    }
}
