/*
 * Account-verification reply with the same layout as UpdateAccountResponse. The primitive status
 * and int error_code read false and 0 when absent, and error_message comes back through
 * getMessage. The untyped data and error are filled by Gson with a String, Double, Boolean, List
 * or LinkedTreeMap value by the JSON's shape.
 */
package vn.garritia.sdk.data.model.account;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class VerifyAccountResponse {
    @SerializedName("status")
    @Expose
    private boolean status;

    /**
     * A primitive int gives 0 for an absent code and skips a JSON null, so a reply without a code
     * cannot be told apart from code 0.
     */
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

    public VerifyAccountResponse() {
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
