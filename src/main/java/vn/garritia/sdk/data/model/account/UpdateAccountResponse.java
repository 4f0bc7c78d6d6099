/*
 * Account-update reply in which error_code is a primitive int, so an absent code reads 0 rather
 * than null as in the Integer-based envelopes. data and error are untyped Object, which Gson fills
 * with a String, Double, Boolean, List or LinkedTreeMap by the JSON's shape. Callers must check
 * the runtime type before casting.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class UpdateAccountResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("error_code")
    @Expose
    private int error_code;

    @SerializedName("error_message")
    @Expose
    private String error_message;

    @SerializedName("error")
    @Expose
    private Object error;

    @SerializedName("data")
    @Expose
    private Object data;

    public UpdateAccountResponse() {
    }

    public boolean getStatus() {
        return status;
    }

    public int getErrorCode() {
        return error_code;
    }

    public String getMessage() {
        return error_message;
    }

    public Object getData() {
        return data;
    }

    public Object getError() {
        return error;
    }
}
