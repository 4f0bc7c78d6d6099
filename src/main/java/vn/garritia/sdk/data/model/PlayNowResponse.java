/*
 * Gson model of a play-now login reply carrying only the token fields of LoginResponse: access and
 * refresh tokens, token type and their expiry values.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PlayNowResponse extends BaseResponse<PlayNowResponse> {
    @Expose
    @SerializedName("access_token")
    private String accessToken;

    @Expose
    @SerializedName("token_type")
    private String token_type;

    @Expose
    @SerializedName("refresh_token")
    private String refresh_token;

    /**
     * Missing expiry keys read as 0 since the fields are primitive; the Long getters box them and
     * never return null.
     */
    @Expose
    @SerializedName("expires_in")
    private long expires_in;

    @Expose
    @SerializedName("refresh_expires_in")
    private long refresh_expires_in;

    public String getTokenType() {
        return token_type;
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
