/*
 * Email registration body. The two acceptance flags are Strings, so whatever text the caller sets
 * there is sent as a JSON string, not a boolean.
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class RegisterRequest {
    public String email;
    public String password;
    public AppsFlyerSource appsflyer_source;
    public String client_id;
    public String is_18age_accepted;
    public String is_terms_accepted;
}
