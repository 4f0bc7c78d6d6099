/*
 * Social sign-in body. type is a plain String here, not SocialType, so any text can be sent as the
 * provider.
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class SocialRequest {
    public String type;
    public String token;
    public AppsFlyerSource appsflyer_source;
    public String android_sdk;
    public String client_id;
}
