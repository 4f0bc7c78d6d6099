/*
 * Holds the token grant as a BaseResponse subclass whose fields share the snake_case JSON key
 * names and are read through same-named getters. The two lifetimes are boxed Integer, so a missing
 * value reads null rather than 0. Nothing here turns them into absolute times, so any expiry has
 * to be computed by the caller from when the response arrived.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class TokenResponse extends BaseResponse<TokenResponse> {
    @SerializedName("access_token")
    @Expose
    private String access_token;

    @SerializedName("refresh_token")
    @Expose
    private String refresh_token;

    @SerializedName("expires_in")
    @Expose
    private Integer expires_in;

    @SerializedName("refresh_expires_in")
    @Expose
    private Integer refresh_expires_in;

    @SerializedName("token_type")
    @Expose
    private String token_type;

    /**
     * Gson uses a no-arg constructor when one exists, so BaseResponse's constructor runs before
     * the fields are filled.
     */
    public TokenResponse() {
        super();
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public Integer getExpires_in() {
        return expires_in;
    }

    public Integer getRefresh_expires_in() {
        return refresh_expires_in;
    }

    public String getToken_type() {
        return token_type;
    }
}
