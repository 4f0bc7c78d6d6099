/*
 * Link request body; under Gson's default naming each public field name is its JSON key.
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class AccountLinkingRequest {
    public String client_id;
    public String type;
    public String token;
    public String android_sdk;
}
