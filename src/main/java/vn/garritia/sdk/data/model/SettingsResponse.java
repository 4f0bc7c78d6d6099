/*
 * Receives the app settings JSON through Gson as a BaseResponse subclass, one field per key named
 * in its @SerializedName, read back through getters that return the stored value unchanged. Flags
 * are boxed Boolean, so a key the server omits or sends as null makes the getter return null
 * rather than false, and unboxing that in a condition throws NullPointerException; test against
 * Boolean.TRUE or check for null first. The one number, ageClassification, is a primitive int and
 * reads 0 when absent. The class has no setters, so values change only by parsing a new response.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Quiets warnings for members that Java code never references directly, since Gson writes the
 * fields by reflection.
 */
@SuppressWarnings("unused")
public class SettingsResponse extends BaseResponse<SettingsResponse> {

    @SerializedName("app")
    @Expose
    private String app;

    @SerializedName("appLogo")
    @Expose
    private String appLogo;

    @SerializedName("appName")
    @Expose
    private String appName;

    @SerializedName("clientId")
    @Expose
    private String clientId;

    /**
     * The JSON key keeps its "is" prefix while the getter is getVihubEnabled; the annotation
     * value, not the field or getter name, decides what Gson reads.
     */
    @SerializedName("isVihubEnabled")
    @Expose
    private Boolean isVihubEnabled;

    /**
     * Primitive int: an absent key leaves 0 and a JSON null is skipped, so 0 cannot be told apart
     * from a missing value; a non-numeric value makes Gson throw JsonSyntaxException.
     */
    @SerializedName("ageClassification")
    @Expose
    private int ageClassification;

    @SerializedName("showPlayerUpdate")
    @Expose
    private Boolean showPlayerUpdate;

    /**
     * Like every login and display flag below, this may be null, true or false, and null has no
     * meaning of its own in this class.
     */
    @SerializedName("checkAgeOnLogin")
    @Expose
    private Boolean checkAgeOnLogin;

    @SerializedName("allowFacebookLogin")
    @Expose
    private Boolean allowFacebookLogin;

    @SerializedName("allowAuthenPhone")
    @Expose
    private Boolean allowAuthenPhone;

    @SerializedName("allowGoogleLogin")
    @Expose
    private Boolean allowGoogleLogin;

    @SerializedName("allowAppleLogin")
    @Expose
    private Boolean allowAppleLogin;

    @SerializedName("allowBasicLogin")
    @Expose
    private Boolean allowBasicLogin;

    @SerializedName("allowLoginPlayFast")
    @Expose
    private Boolean allowLoginPlayFast;

    @SerializedName("allowAuthenEmail")
    @Expose
    private Boolean allowAuthenEmail;

    @SerializedName("showRegisterForm")
    @Expose
    private Boolean showRegisterForm;


    /**
     * The show flags and their url companions are separate keys, so a flag can be true while its
     * URL is null or empty; nothing here links the two.
     */
    @SerializedName("showCommitEnough18")
    @Expose
    private Boolean showCommitEnough18;

    @SerializedName("showCheckAgreeTAndCAndPP")
    @Expose
    private Boolean showCheckAgreeTAndCAndPP;

    /**
     * URL strings are kept exactly as sent; nothing here checks their format or that they are
     * non-empty.
     */
    @SerializedName("urlCheckAgreeTAndCAndPP")
    @Expose
    private String urlCheckAgreeTAndCAndPP;

    @SerializedName("showRequestAdvancedAccount")
    @Expose
    private Boolean showRequestAdvancedAccount;

    @SerializedName("urlRequestCloseAccount")
    @Expose
    private String urlRequestCloseAccount;

    @SerializedName("onesignalAppId")
    @Expose
    private String onesignalAppId;

    /**
     * The tracking flags arrive as plain settings, and nothing in this class acts on them.
     */
    @SerializedName("trackingFirebase")
    @Expose
    private Boolean trackingFirebase;

    @SerializedName("trackingAppsflyer")
    @Expose
    private Boolean trackingAppsflyer;

    @SerializedName("trackingForbiddenWords")
    @Expose
    private Boolean trackingForbiddenWords;

    @SerializedName("companyCode")
    @Expose
    private String companyCode;

    @SerializedName("showLinkCSKH")
    @Expose
    private Boolean showLinkCSKH;

    @SerializedName("urlLinkCSKH")
    @Expose
    private String urlLinkCSKH;

    @SerializedName("showLinkMiniGame")
    @Expose
    private Boolean showLinkMiniGame;

    @SerializedName("urlLinkMiniGame")
    @Expose
    private String urlLinkMiniGame;

    /**
     * The key is spelled "updateInvoiceInfomation" and must match the server exactly; correcting
     * the spelling in the annotation alone would leave the field null.
     */
    @SerializedName("updateInvoiceInfomation")
    @Expose
    private Boolean updateInvoiceInfomation;

    /**
     * Free text kept as sent, possibly null when the key is missing.
     */
    @SerializedName("warningMessage")
    @Expose
    private String warningMessage;

    @SerializedName("showWarningAgeAndPlayTime")
    @Expose
    private Boolean showWarningAgeAndPlayTime;

    /**
     * Getters are declared in a different order from the fields, and each returns the field
     * directly with no default, so every Boolean getter can return null.
     */
    public String getOnesignalAppId() {
        return onesignalAppId;
    }

    public Boolean getShowLinkCSKH() {
        return showLinkCSKH;
    }

    public String getUrlLinkCSKH() {
        return urlLinkCSKH;
    }

    public Boolean getShowLinkMiniGame() {
        return showLinkMiniGame;
    }

    public String getUrlLinkMiniGame() {
        return urlLinkMiniGame;
    }

    public Boolean getUpdateInvoiceInfomation() {
        return updateInvoiceInfomation;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public Boolean getShowWarningAgeAndPlayTime() {
        return showWarningAgeAndPlayTime;
    }

    public Boolean getAllowAuthenPhone() {
        return allowAuthenPhone;
    }

    public String getApp() {
        return app;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public String getAppName() {
        return appName;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Only accessor for isVihubEnabled; the method name drops the "is" that the field and the JSON
     * key keep.
     */
    public Boolean getVihubEnabled() {
        return isVihubEnabled;
    }

    /**
     * Returns int, so callers never see null here, unlike the Boolean getters around it.
     */
    public int getAgeClassification() {
        return ageClassification;
    }

    public Boolean getShowPlayerUpdate() {
        return showPlayerUpdate;
    }

    public Boolean getCheckAgeOnLogin() {
        return checkAgeOnLogin;
    }

    public Boolean getAllowFacebookLogin() {
        return allowFacebookLogin;
    }

    public Boolean getAllowGoogleLogin() {
        return allowGoogleLogin;
    }

    public Boolean getAllowAppleLogin() {
        return allowAppleLogin;
    }

    public Boolean getAllowBasicLogin() {
        return allowBasicLogin;
    }

    public Boolean getShowRegisterForm() {
        return showRegisterForm;
    }

    public Boolean getShowCommitEnough18() {
        return showCommitEnough18;
    }

    public Boolean getShowCheckAgreeTAndCAndPP() {
        return showCheckAgreeTAndCAndPP;
    }

    public String getUrlCheckAgreeTAndCAndPP() {
        return urlCheckAgreeTAndCAndPP;
    }


    public Boolean getShowRequestAdvancedAccount() {
        return showRequestAdvancedAccount;
    }

    public String getUrlRequestCloseAccount() {
        return urlRequestCloseAccount;
    }

    public Boolean getTrackingAppsflyer() {
        return trackingAppsflyer;
    }

    public Boolean getTrackingFirebase() {
        return trackingFirebase;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public Boolean getAllowLoginPlayFast() {
        return allowLoginPlayFast;
    }

    public Boolean getAllowAuthenEmail() {
        return allowAuthenEmail;
    }

}
