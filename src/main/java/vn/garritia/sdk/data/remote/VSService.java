/*
 * Declares the Retrofit endpoints of the identity and payment APIs, each returning an RxJava 3
 * Observable or Single through the call adapter that ServiceUtils installs. Paths are relative and
 * resolve against the base URL of whichever client ServiceUtils built, so the caller's choice of
 * factory decides which server receives each call. Form methods send a field map as URL-encoded
 * fields, and body methods send JSON written by the Gson converter. AuthInterceptor adds the auth,
 * locale and device headers to each call when an access token is stored.
 */
package vn.garritia.sdk.data.remote;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import vn.garritia.sdk.data.model.AnnouncementResponse;
import vn.garritia.sdk.data.model.BaseResponse;
import vn.garritia.sdk.data.model.CaptchaResponse;
import vn.garritia.sdk.data.model.CheckVersionRequest;
import vn.garritia.sdk.data.model.CheckVersionResponse;
import vn.garritia.sdk.data.model.CreateTransactionRequest;
import vn.garritia.sdk.data.model.ForgotPassResponse;
import vn.garritia.sdk.data.model.GiftCodeRequest;
import vn.garritia.sdk.data.model.GiftCodeResponse;
import vn.garritia.sdk.data.model.IAPPackageResponse;
import vn.garritia.sdk.data.model.LogOutResponse;
import vn.garritia.sdk.data.model.LoginResponse;
import vn.garritia.sdk.data.model.RegisterResponse;
import vn.garritia.sdk.data.model.SettingsResponse;
import vn.garritia.sdk.data.model.TokenResponse;
import vn.garritia.sdk.data.model.TransactionResponse;
import vn.garritia.sdk.data.model.TranslateResponse;
import vn.garritia.sdk.data.model.VerifyCaptchaResponse;
import vn.garritia.sdk.data.model.account.AccountLinkResponse;
import vn.garritia.sdk.data.model.account.AccountLinkingRequest;
import vn.garritia.sdk.data.model.account.AccountUnlinkingRequest;
import vn.garritia.sdk.data.model.account.AccountUnlinkingResponse;
import vn.garritia.sdk.data.model.account.AuthChangePassResponse;
import vn.garritia.sdk.data.model.account.BaseUpdateResponse;
import vn.garritia.sdk.data.model.account.CheckPassRequest;
import vn.garritia.sdk.data.model.account.CheckPassResponse;
import vn.garritia.sdk.data.model.account.PlayNowRequest;
import vn.garritia.sdk.data.model.account.RegisterRequest;
import vn.garritia.sdk.data.model.account.SocialRequest;
import vn.garritia.sdk.data.model.account.TopUpGameResponse;
import vn.garritia.sdk.data.model.account.TopUpResponse;
import vn.garritia.sdk.data.model.account.UpdateAccountResponse;
import vn.garritia.sdk.data.model.account.UploadResponse;
import vn.garritia.sdk.data.model.account.UserProfile;
import vn.garritia.sdk.data.model.account.VerifyAccountResponse;

/**
 * When an access token is stored, AuthInterceptor sets refresh_token on every request, replacing
 * the value passed to refreshToken; the parameter reaches the server only when no access token is
 * stored.
 */
public interface VSService {

    // Authentication
    @FormUrlEncoded
    @POST("v1/sdk/sign-in")
    Observable<LoginResponse> login(@FieldMap Map<String, String> param);

    /**
     * Request objects are written as JSON by the Gson converter. Fields whose names end in
     * password or token are masked in the logs by the JSON branch of the logger's pattern.
     */
    @POST("v1/sdk/play-now")
    Observable<LoginResponse> playNow(@Body PlayNowRequest param);

    @POST("v1/sdk/sign-in-social")
    Observable<LoginResponse> signInSocial(@Body SocialRequest param);

    @POST("v1/sdk/link-social")
    Observable<AccountLinkResponse> linkSocial(@Body AccountLinkingRequest param);

    @POST("v1/link-social/unlink")
    Observable<AccountUnlinkingResponse> unlinkSocial(@Body AccountUnlinkingRequest param);

    /**
     * Each map entry becomes one form field. Retrofit rejects a null key or value with an
     * exception when the call is built.
     */
    @FormUrlEncoded
    @POST("v1/sdk/block-account")
    Observable<BaseResponse> blockAccount(@FieldMap Map<String, String> param);

    /**
     * No-argument POSTs send an empty body, so the server sees only the headers the interceptor
     * adds.
     */
    @POST("v1/sdk/verify/username-password")
    Observable<BaseResponse> checkBlockAccount();

    @POST("v1/auth/sign-up")
    Observable<RegisterResponse> register(@Body RegisterRequest param);

    @POST("v1/auth/logout")
    Observable<LogOutResponse> logOut();

    @FormUrlEncoded
    @POST("v1/auth/verify")
    Observable<BaseResponse> verify(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/auth/unblock")
    Observable<AuthChangePassResponse> verifyUnlockAcc(@FieldMap Map<String, String> request);

    @FormUrlEncoded
    @POST("v1/auth/resend-verify-code")
    Observable<BaseResponse> resendVerifyCode(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/auth/forgot-password")
    Observable<ForgotPassResponse> forgotPassword(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/auth/forgot-password/change-password")
    Observable<AuthChangePassResponse> authChangePass(@FieldMap Map<String, String> param);

    @POST("v1/auth/captcha")
    Observable<CaptchaResponse> getCaptcha();

    @FormUrlEncoded
    @POST("v1/auth/verify-captcha")
    Observable<VerifyCaptchaResponse> verifyCaptcha(@FieldMap Map<String, String> param);

    //Update user information
    @FormUrlEncoded
    @POST("v1/auth/update-optional-profile")
    Observable<BaseResponse> updateOptionalProfile(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/auth/resend-unblock-code")
    Observable<BaseUpdateResponse> unlockAccount(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/auth/update-profile")
    Observable<BaseUpdateResponse> updateProfile(@FieldMap Map<String, String> param);

    @POST("v1/auth/check-password")
    Observable<CheckPassResponse> checkPassword(@Body CheckPassRequest param);

    @FormUrlEncoded
    @POST("v1/auth/change-password")
    Observable<BaseUpdateResponse> changePassword(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/account/renewal-billing")
    Observable<VerifyAccountResponse> accountRenewalBilling(@FieldMap Map<String, String> param);

    /**
     * Same endpoint as getUserProfile1. Only the Rx type differs: the Observable emits one item
     * and completes, the Single emits one value, and both signal an error on a non-2xx status.
     */
    @POST("v1/auth/profile")
    Observable<UserProfile> getUserProfile();

    @POST("v1/auth/profile")
    Single<UserProfile> getUserProfile1();

    @FormUrlEncoded
    @POST("v1/account/renewal")
    Observable<UpdateAccountResponse> updateAccount(@FieldMap Map<String, String> param);

    @FormUrlEncoded
    @POST("v1/account/verify")
    Observable<VerifyAccountResponse> accountVerifyOtp(@FieldMap Map<String, String> param);

    //Configs
    @GET("v1/application/config/detail")
    Observable<SettingsResponse> getSettings(@Query("clientId") String clientId);
    /**
     * A Single fits here because the check yields exactly one result or an error.
     */
    @POST("v1/application/config/check-version")
    Single<CheckVersionResponse> checkVersionForceUpdate(@Body CheckVersionRequest request);
    @Multipart
    @POST("v1/files/upload")
    Observable<UploadResponse> uploadFile(@Part MultipartBody.Part param);
    //Payment
    @FormUrlEncoded
    @POST("v1/recharge/create-link")
    Observable<TopUpResponse> topUpViXu(@FieldMap Map<String, String> params);
    /**
     * Values are Objects, sent as their string form. getIapPackages1 calls the same endpoint and
     * returns a Single.
     */
    @FormUrlEncoded
    @POST("api/payment/inapp-purchase/package-list")
    Observable<IAPPackageResponse> getIapPackages(@FieldMap Map<String, Object> request);
    @FormUrlEncoded
    @POST("api/payment/inapp-purchase/package-list")
    Single<IAPPackageResponse> getIapPackages1(@FieldMap Map<String, Object> request);
    /**
     * Like every api/payment path, this resolves against the client's base URL, so it only reaches
     * the payment API on a client from createPaymentService.
     */
    @FormUrlEncoded
    @POST("api/payment/ipn/google")
    Observable<TransactionResponse> paymentIpn(@FieldMap Map<String, Object> request);
    @FormUrlEncoded
    @POST("api/payment/create-url")
    Observable<TopUpGameResponse> topUpGame(@FieldMap Map<String, Object> params);
    @POST("api/payment/inapp-purchase/create-transaction")
    Observable<TransactionResponse> createTransaction(@Body CreateTransactionRequest request);

    /**
     * Returns a Single, so a subscriber gets one translation response or an error.
     */
    @FormUrlEncoded
    @POST("v1/application/text-translation")
    Single<TranslateResponse> getTranslate(@FieldMap Map<String, Object> param);
    //Announcement
    @GET("v1/application/announcement")
    Single<AnnouncementResponse> getAnnouncement(@Query("clientId") String clientId);

    //Token
    @POST("v1/auth/refresh-token")
    Observable<TokenResponse> refreshToken(@Header("refresh_token") String param);

    /**
     * The gift-code request is sent as a JSON body, with the bearer token added by the interceptor
     * when one is stored.
     */
    @POST("v1/promotion/giftcode/redeem")
    Single<GiftCodeResponse> activeGiftCode(@Body GiftCodeRequest request);
}
