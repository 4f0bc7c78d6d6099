/*
 * Body with one field, written under the key "password" and left out when null.
 */
package vn.garritia.sdk.data.model.account;

@SuppressWarnings("unused")
public class CheckPassRequest {
    public String password;
}
