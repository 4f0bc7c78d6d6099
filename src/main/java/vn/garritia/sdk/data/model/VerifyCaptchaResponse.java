/*
 * Captcha verification reply parsed by Gson on its own, not through BaseResponse. status and data
 * are primitive booleans, so a missing or null key reads false; getMessage returns the
 * error_message key and getErrorCode returns an Integer that can be null.
 */
package vn.garritia.sdk.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class VerifyCaptchaResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    /**
     * Read independently of status: a reply with status true and no data key still gives getData()
     * false.
     */
    @SerializedName("data")
    @Expose
    private boolean data;

    public VerifyCaptchaResponse() {
    }

    public boolean getStatus() {
        return status;
    }

    public Integer getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return error_message;
    }

    public boolean getData() {
        return data;
    }
}
