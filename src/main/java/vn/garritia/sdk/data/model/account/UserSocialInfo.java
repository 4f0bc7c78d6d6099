/*
 * One entry of UserProfile.socialInfo. With no annotations, Gson matches JSON keys to these field
 * names, so connected reads false when its key is absent.
 */
package vn.garritia.sdk.data.model.account;

public class UserSocialInfo {
    public String name;
    public String type;
    public String email;
    public String fullname;
    public boolean connected;
}
