/*
 * Unlink request body whose single field is written under the key "type".
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class AccountUnlinkingRequest {
    public String type;
}
