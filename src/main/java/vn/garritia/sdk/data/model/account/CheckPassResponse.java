/*
 * Password-check reply. data is a primitive boolean, so an absent value, a JSON null and an
 * explicit false all give getData() false. status is a separate flag, and getMessage returns the
 * error_message key.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class CheckPassResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private Integer error_code;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    @SerializedName("data")
    @Expose
    private boolean data;

    public CheckPassResponse() {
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
