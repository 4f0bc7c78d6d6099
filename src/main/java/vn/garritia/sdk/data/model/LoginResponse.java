/*
 * Gson model of a login reply: access and refresh tokens with their expiry values, plus the login
 * method, a state code, email and username, on top of BaseResponse's status and error fields.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BaseResponse<LoginResponse> {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    /**
     * token_type is parsed, but no getter in this class returns it.
     */
    @Expose
    @SerializedName("token_type")
    private String token_type;

    @Expose
    @SerializedName("refresh_token")
    private String refresh_token;

    /**
     * Primitive longs, so missing expiry keys read as 0; getExpiredTime and getRefreshExpiredTime
     * box them into Long, which is therefore never null.
     */
    @Expose
    @SerializedName("expires_in")
    private long expires_in;

    @Expose
    @SerializedName("refresh_expires_in")
    private long refresh_expires_in;

    @Expose
    @SerializedName("method")
    private String method;

    /**
     * Boxed, so null when state_code is absent.
     */
    @Expose
    @SerializedName("state_code")
    private Long state_code;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("username")
    private String username;


    public String getMethod() {
        return method;
    }

    public Long getStateCode() {
        return state_code;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
    public Long getExpiredTime(){
        return expires_in;
    }
    public Long getRefreshExpiredTime(){
        return refresh_expires_in;
    }
}
