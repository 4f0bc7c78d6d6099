/*
 * Change-password reply with status, error_code and error_message as in the other account
 * envelopes. data is parsed into AuthChangePassDataModel, and error is kept as an untyped Object.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class AuthChangePassResponse {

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
    private AuthChangePassDataModel data;

    /**
     * Declared as Object, so Gson fills it by the shape of the JSON: String, Double, Boolean, List
     * or a LinkedTreeMap map. Check the runtime type before casting.
     */
    @SerializedName("error")
    @Expose
    private Object error;

    public AuthChangePassResponse() {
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

    public AuthChangePassDataModel getData() {
        return data;
    }

    public Object getError() {
        return error;
    }
}
